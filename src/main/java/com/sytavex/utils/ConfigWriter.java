/*
 * Stages key/value pairs in memory and merges them into a properties file: save reads the file's
 * current entries, overwrites them with the staged keys, and rewrites the whole file.
 */
package com.sytavex.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

class ConfigWriter {
  private Properties props;

  public ConfigWriter() {
    this.props = new Properties();
  }

  public void setProperty(String key, String value) {
    props.setProperty(key, value);
  }

  public void save(String file) throws IOException {
    // Load existing properties first
    ConfigReader configReader = new ConfigReader(file);
    Properties oldProps = configReader.getProps();

    // Update values
    for (Object key : props.keySet()) {
      // Staged values win on duplicate keys, and keys found only in the file are kept.
      oldProps.put(key, props.get(key));
    }

    // Store the updated properties
    try (OutputStream output = new FileOutputStream(file)) {

      oldProps.store(output, "Config file");
    }
  }
}
