package com.pritevo.app.shield.pack

/**
 * Cost counters for a run: how many patterns were run, how many the index
 * skipped, how many chars were scanned and the prefilter's char budget.
 */
class ShieldRunStats {
  var patternRuns = 0
  var indexSkips = 0
  /**
   * Char counts are Long because totals summed over a whole run may pass Int range.
   */
  var scannedChars = 0L
  var prefilterChars = 0L
}
