package com.welderio.hive.ql.plan.core;

import org.apache.hadoop.hive.ql.parse.HiveParser;

/**
 * TOK_JOIN, TOK_LEFTOUTERJOIN and TOK_RIGHTOUTERJOIN count as joins.
 */
public class JoinBreaker {
  // join token types
  public static boolean isJoinToken(int tokenId) {
    switch (tokenId) {
      case HiveParser.TOK_JOIN:
      case HiveParser.TOK_LEFTOUTERJOIN:
      case HiveParser.TOK_RIGHTOUTERJOIN:
        return true;
      default:
        return false;
    }
  }
}
