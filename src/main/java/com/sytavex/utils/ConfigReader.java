package com.sytavex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class ConfigReader {
  private Properties props;

  public ConfigReader(String file) throws IOException {
    this.props = new Properties();
    // a file that does not exist yet reads as empty, so that the first save can create it
    if (new File(file).exists()) {
      try (InputStream input = new FileInputStream(file)) {
        props.load(input);
      }
    }
  }

  public String getProperty(String key) {
    return props.getProperty(key);
  }

  public Properties getProps() {
    return props;
  }
}
