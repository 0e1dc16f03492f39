/*
 * Callbacks for one XML element. For each child, XmlDocumentHandler asks the current handler to
 * findHandler, then calls onStart, onText and onEnd on the result.
 */
package melreria;

import xml.parser.Attributes;

public interface ElementHandler
	{
		String getName();

		ElementHandler getChildHandler();

		void onStart(	
				Context source1,
				String name,
				Attributes atts);

		void onText(	
				Context source1,
				String text);
		
		ElementHandler findHandler(
				Context source1,
				String text,
				Attributes atts);

		void onEnd(	
				Context source1,
				String text);
		
	}
