/*
 * Text-valued variable; showErrorPage sets the error page's values through it.
 */
package melreria;

public interface Variable
	{
		String getValue();
		
		void setValue(String v);
	}
