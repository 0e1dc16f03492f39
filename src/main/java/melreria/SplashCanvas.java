/*
 * Splash screen showing a centred logo and a progress bar made of small mark images. setup loads
 * both images, works out the layout and starts a thread. In run, that first thread starts a second
 * one that repaints the bar every 500 ms, while the first thread calls Main0's initApp. Both
 * threads share the volatile state and frame fields. Once initApp returns or throws, state becomes
 * STATE_DONE and the animating thread leaves its loop.
 */
package melreria;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas 
	extends Canvas 
	implements Runnable, CommandListener
	{
		private static final int STATE_START = 0x0000;
		private static final int STATE_RUNNING = 0x0001;
		private static final int STATE_DONE = 0x0002;
		
		private static final int FRAME_DELAY_MS = 50 * 10;
		
		private static final boolean ANIMATE = false;
		
		private Command exitCommand;		
		private Image markImage;
		private Image logoImage;
		private int cellCount;
		private int barWidth;
		private int barHeight;
		private int gap;
		private volatile int frame = 0;
		private volatile int state = STATE_START;
		private int backgroundColor;
		private int borderColor;
		private int highlightColor;
		
		SplashCanvas setup(
				final String logoPath,
				final String markPath,
				final int backgroundColor,
				final int highlightColor)
			throws IOException
			{
				markImage = Image.createImage(markPath);
				logoImage = Image.createImage(logoPath);
				
				// Cells fill the screen width less 14 pixels: a 176-pixel width with 10-pixel
				// marks gives 16 cells and a 164-pixel bar, including 2 border pixels on each
				// side.
				cellCount = (getWidth() - 14) / markImage.getWidth();
				barWidth = 
					cellCount * markImage.getWidth() + 4;
				barHeight = markImage.getHeight() + 4;
				this.backgroundColor = backgroundColor;
				// Mixed on the packed integers; for the white background and black highlight that
				// Main0 passes, it gives 0x666666.
				borderColor = (backgroundColor * 2 + highlightColor * 3) / 5;
				this.highlightColor = highlightColor;
				// Free height is split into three equal gaps: one above the logo, one between the
				// logo and the bar, and one below the bar together with any remainder.
				gap = (getHeight() - logoImage.getHeight() - barHeight) / 3;

				return startAnimation();
			}
		
		private SplashCanvas startAnimation()
			{
				new Thread(this).start();
				
				return this;
			}
		


		public void paint(Graphics g)
			{
				g.setColor(backgroundColor);
				g.fillRect(0, 0, getWidth(), gap);
				
				drawLogo(g, gap);
				
				
				g.fillRect(0, gap + logoImage.getHeight(), 
						getWidth(), gap);
				
				
				drawProgress(g, 2 * gap + logoImage.getHeight());

				
				int rest = 
					2 * gap + logoImage.getHeight() + barHeight;
				
				g.fillRect(0, rest, 
						getWidth(), getHeight() - rest);
				
			}
		
		private void drawLogo(Graphics g, int gap)
			{
				clearAroundRegion(
						g, 
						gap,
						(getWidth() - logoImage.getWidth()) / 2, 
						logoImage.getWidth(), 
						logoImage.getHeight());
				
				g.drawImage(logoImage, 
						(getWidth() - logoImage.getWidth()) / 2, 
						gap, 
						Graphics.TOP | Graphics.LEFT);
			}
		
		private void drawProgress(Graphics g, int top)
			{
				// Frame 0 means the animation has not ticked yet, so only background is drawn
				// where the bar goes.
				if (frame == 0)
					{
						g.setColor(backgroundColor);
						g.fillRect(0, top, getWidth(), barHeight);
						
						return;
					}

				clearAroundRegion(
						g, 
						top,
						(getWidth() - barWidth) / 2, 
						barWidth, 
						barHeight);
				
				int left = (getWidth() - barWidth) / 2;

				g.setColor(borderColor);
				g.drawRect(
						left, 
						top, 
						barWidth - 1, 
						barHeight - 1);
				g.setColor(highlightColor);
				g.drawRect(
						left + 1, 
						top + 1, 
						barWidth - 3, 
						barHeight - 3);
				
				g.setColor(backgroundColor);
				
				// The lit trail is one cell long below 6 cells and a quarter of the cells
				// otherwise, so 16 cells give 4.
				int trailLength = 
					(cellCount < 6 ? 1 : cellCount / 4);
				
				// With 16 cells at frame 5, this loop clears cells 4 to 15 and the next loop draws
				// marks in cells 3 down to 0; each frame moves the trail one cell to the right,
				// wrapping round.
				for (int ix = 0; ix < cellCount - trailLength; ix++)
					g.fillRect(
						left + 2 + 
							((frame - 1 + ix) % cellCount) * 
								markImage.getWidth(),
						top + 2,
						markImage.getWidth(),
						markImage.getHeight());
				
				for (int ix = 0; ix < trailLength; ix++)
					{
						g.drawImage(
								markImage,
								left + 2 + 
									((frame - 2 + cellCount - ix) % 
											cellCount) * markImage.getWidth(),
								top + 2,
								Graphics.TOP | Graphics.LEFT);
					}
			}
		
		private void clearAroundRegion(
				Graphics g,
				int top,
				int left, 
				int width,
				int height)
			{
				// Fills only the strips to the left and right of the region, leaving the region
				// itself to be drawn over.
				g.setColor(backgroundColor);
				g.fillRect(0, top, left, height);
				g.fillRect(left + width, top, getWidth() - left - width, height);
			}
		
		public void run()
			{
				while (state != STATE_DONE)
					{
						switch (state)
							{
							case STATE_START:
								// Only the first thread sees STATE_START. It switches the state
								// before starting the second thread, so the second thread animates
								// instead of repeating initialization.
								try
									{
										state = STATE_RUNNING;
										
										(new Thread(this)).start();
										
										Main0.getInstance().initApp();
									}
								finally
									{
										// Set in finally so the animation also stops when initApp
										// throws.
										state = STATE_DONE;
									}
								
								break;
							
							case STATE_RUNNING:
								frame++;
								
								// Repaints only the bar, whose top matches the 2 * gap plus logo
								// height used by paint.
								repaint(
										(getWidth() - barWidth) / 2, 
										logoImage.getHeight() + 2 * gap, 
										barWidth, 
										barHeight);
								
								// wait needs this object's monitor; an interrupt only ends the
								// delay early.
								synchronized (this)
									{
										try 
											{ 
												wait(FRAME_DELAY_MS);
											}
										catch (InterruptedException ex) 
											{
											}
									}
								
								break;
							}
					}
			}

		public void commandAction(Command command, Displayable displayable)
			{
			}
	}
