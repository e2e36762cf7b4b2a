/*
 * Declares DataSourceTrListener, an empty class with no members or constructor parameters.
 */
package com.alvolia.andrapp.audio

class DataSourceTrListener
