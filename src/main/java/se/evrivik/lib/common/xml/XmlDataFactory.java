package se.evrivik.lib.common.xml;

import java.io.IOException;
import java.util.List;

import se.evrivik.lib.common.net.DataFactory;

/**
 * XML object data factory used to parse a data list from a XML
 * data string.
 *
 * @param <T> Type of the data object factory.
 */
public interface XmlDataFactory<T> extends DataFactory<T> {

  /**
   * Convert provided XML data string into a list of data objects using
   * implementation-defined technique.
   *
   * @param data XML data string.
   * @return List of data objects.
   */
  public List<T> parseList(final String data) throws IOException;
}
