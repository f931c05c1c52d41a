/* Stands in for the application runtime, which is a host program that is not here: called members only. */
package com.dravivo.modelstorage

/** A model class and the factory that builds it from its properties in the model. */
class ClassInfo[T](val modelClass: Class[T], val factory: java.util.Map[String, AnyRef] => T)
