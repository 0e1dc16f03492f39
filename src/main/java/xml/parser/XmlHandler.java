package xml.parser;

/**
 * Callback interface driven by XmlParser.parse; a handler is notified in document order, and
 * endElement follows startElement for every element, including empty ones written as <a/>.
 */
public interface XmlHandler {

  /**
   * Reports the beginning of a new XML document.
   */
  public abstract void startDocument();

  /**
   * Reports the end of an XML document.
   */
  public abstract void endDocument();

  /**
   * Reports the start of an element.
   * @param qName qualified name of the element
   * @param atts attributes of the element
   */
  public abstract void startElement(String qName, Attributes atts);

  /**
   * Reports the end of an element.
   * @param qName qualified name of the element
   */
  public abstract void endElement(String qName);

  /**
   * Reports character data.
   */
  public abstract void characters(String content);

  /**
   * Reports the presence of a processing instruction.
   */
  public abstract void processingInstruction(String target, String data);
}
