/*
 * Subclass of BaseCleaner that adds no members of its own.
 */
package com.ralrilor.app.filemanager.cleaner.core;

public class FileCleaner extends BaseCleaner {


}
