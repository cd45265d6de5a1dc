/*
 * Pins down FileUtils.isVideo: the last suffix decides regardless of case, trailing spaces are
 * ignored, and no suffix, an empty suffix or null give false.
 */
package com.sellevik.social.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilsTest {
  @Test
  public void videoIsToldBySuffix() {
    assertTrue(FileUtils.isVideo("/sdcard/DCIM/a.tar.MP4"));
    assertTrue(FileUtils.isVideo("clip.mov "));
    assertFalse(FileUtils.isVideo("/sdcard/DCIM/a.jpg"));
    assertFalse(FileUtils.isVideo("/sdcard/no_suffix"));
    assertFalse(FileUtils.isVideo("/sdcard/ends.with."));
    assertFalse(FileUtils.isVideo(null));
  }
}
