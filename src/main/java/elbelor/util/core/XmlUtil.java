/*
 * Parses an XML file at a filesystem path into a DOM Document, building a new default
 * DocumentBuilderFactory on every call, and logs a warning and returns null instead of throwing on
 * any failure.
 */
package elbelor.util.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * XML 유틸리티
 */
public class XmlUtil {
  private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

  /**
   * XML 파일 읽기.
   *
   * @return 실패 시 null
   */
  public static Document xmlLoad(String path) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    } catch (Exception e) {
      log.warn("xmlLoad failed: {} ({})", path, e.getMessage());
      return null;
    }
  }
}
