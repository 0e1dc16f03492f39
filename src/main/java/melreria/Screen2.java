/*
 * Displayed page of a Context: shown from the stack, hidden by finish.
 */
package melreria;

public interface Screen2
	{
		void hide();
		
		void show();
	}
