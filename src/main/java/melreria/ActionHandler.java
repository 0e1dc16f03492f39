/*
 * Named factory of actions: createAction calls createRunnable with a context and the element's
 * attributes.
 */
package melreria;

import xml.parser.Attributes;

public interface ActionHandler
	{
		String getName();
		
		Runnable createRunnable(
				Context source, 
				Attributes atts);
		
		void cleanup();
	}
