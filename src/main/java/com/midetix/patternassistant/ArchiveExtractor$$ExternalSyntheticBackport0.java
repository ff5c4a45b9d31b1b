/*
 * Declares an empty final class in this package, with no members.
 */
package com.midetix.patternassistant;

public final class ArchiveExtractor$$ExternalSyntheticBackport0 {}
