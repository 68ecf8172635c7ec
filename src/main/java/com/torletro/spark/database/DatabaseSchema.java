/*
 * An empty final class that declares no fields or methods.
 */
package com.torletro.spark.database;

public final class DatabaseSchema 
{
}
