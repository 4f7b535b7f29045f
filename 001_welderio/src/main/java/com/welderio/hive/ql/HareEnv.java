/*
 * Reads the node count from the nodeCount entry of the info.properties classpath resource and
 * caches it in a static field.
 */
package com.welderio.hive.ql;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HareEnv {
  private static int nodeCountCache = -1;
  private static final String RESOURCE_PATH = "/info.properties";

  public static int getNodeCount() {
    // -1 means not loaded yet. A missing resource, key or number is wrapped in RuntimeException
    // and leaves the cache at -1, so the next call tries again.
    if(nodeCountCache != -1) return nodeCountCache;
    InputStream is = null;
    try {
      is = HareEnv.class.getResourceAsStream(RESOURCE_PATH);
      Properties prop = new Properties();
      prop.load(is);
      nodeCountCache = Integer.valueOf(prop.get("nodeCount").toString());
      return nodeCountCache;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
