package com.airbnb.lottie.utils;

/**
 * Computes a running average without keeping track of all the previous values.
 */
public class MeanCalculator {
  /**
   * Only the sum and count are kept; the mean is sum divided by n.
   */
  private float sum;
  private int n;

  public void add(float newValue) {
    sum += newValue;
    n++;

    // Prevent overflow.
    if (n == Integer.MAX_VALUE) {
      // Halving both keeps sum/n about the same, e.g. 10/4 becomes 5/2, both 2.5.
      sum /= 2f;
      n /= 2;
    }
  }
}
