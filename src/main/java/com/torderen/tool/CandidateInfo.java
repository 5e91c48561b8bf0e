package com.torderen.tool;

/**
 * A pair of numbers: on the maps, a link between the levels from and to; when pieces snap, the
 * score of a candidate position and the rotation variant that fits there.
 */
public class CandidateInfo {
  public int from;
  public int to;
  /**
   * These are boxed, so a link pair leaves score and variant null.
   */
  public Integer score;
  public Integer variant;

  public CandidateInfo(int from, int to) {
    this.from = from;
    this.to = to;
  }

  public CandidateInfo(int score, Integer variant) {
    this.score = score;
    this.variant = variant;
  }
}
