package com.welderio.hive.ql.plan.core;

/**
 * Token types 703, 706 and 777 count as joins.
 */
public class JoinBreaker {
  // join token types
  public static boolean isJoinToken(int tokenId) {
    switch (tokenId) {
      case 703:
      case 706:
      case 777:
        return true;
      default:
        return false;
    }
  }
}
