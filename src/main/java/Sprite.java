import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    private DataInputStream input = null;

	private AnimationData data;

	protected int sequence;

	protected boolean loop = true;
	protected boolean finished;

	protected int frameIndex;
	public int frame;
	protected int ticks;

	public Sprite(String file)
	{
		try
		{
            loadBin(file); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
            System.out.println("Error Cannot find Sprite "+file);
		}

		// Only the field is set here; frame and frameIndex keep their default 0 until setSequence
		// or reset runs.
		sequence = 0;
	}

    /**
     * Reads the description named by file but loads the image named by file2, so the .bin and .png
     * names can differ.
     */
    public Sprite(String file, String file2)
    {
        try
        {
            loadBin(file,file2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sequence = 0;
    }

    private void loadBin(String file)
    throws Exception {
        if (data == null)
        {    
            StringBuffer file_bin = new StringBuffer().append("/").append(file).append(".bin");
            String bin_name = file_bin.toString();
            input = new DataInputStream(bin_name.getClass().getResourceAsStream(bin_name));
            if (input == null){
                System.out.println("loading bin file error !! ");
            } 
            data = new AnimationData();
            data.load(input, file);
            input.close();
            input = null;
        }
    }

    private void loadBin(String file, String file2)
    throws Exception {
        if (data == null)
        {    
            StringBuffer file_bin = new StringBuffer().append("/").append(file).append(".bin");
            String bin_name = file_bin.toString();
            input = new DataInputStream(bin_name.getClass().getResourceAsStream(bin_name));
            if (input == null){
                System.out.println("loading bin file error !! ");
            } 
            data = new AnimationData();
            data.load(input, file2);
            input.close();
            input = null;
        }
    }

	/**
	 * Without force, picking the current sequence is a no-op, so a running animation keeps its
	 * progress.
	 */
	protected final void setSequence(int sequence, boolean force)
	{
		if ((!force) && (this.sequence == sequence))
		{
			return;
		}

		this.sequence = sequence;

		frameIndex = 0;
		// The low 10 bits of an entry are the frame number; for example 0x0C05 gives frame 5 held
		// for 3 ticks.
		frame = data.sequences[this.sequence][0] & 0x3FF;
		ticks = 0;

		finished = false;
	}

	public final void update()
	{
		// Example: an entry holding 3 ticks makes update return on the first two calls and advance
		// on the third; a hold of 0 or 1 advances on every call.
		ticks++;

		// upper bits of each entry hold the frame's duration in ticks
		if (ticks < ((data.sequences[sequence][frameIndex] & 0xFFFF) >> 10))
		{
			return;
		}

		frameIndex++;

		if (frameIndex >= (data.sequences[sequence]).length)
		{
			// A looping sequence restarts at entry 0 but stays marked finished until setSequence
			// runs again.
			finished = true;

			if (loop)
			{
				frameIndex = 0;
			}
			else
			{
				// A non-looping sequence holds its last frame and stays finished.
				frameIndex--; // prevent overflow
			}
		}

		frame = data.sequences[sequence][frameIndex] & 0x3FF;
		ticks = 0;
	}

	public final void reset()
	{
		setSequence(0, true);
	}

	public final void release()
	{
		data = null;
	}

	public final void paint(Graphics g, int x, int y)
	{
		// frame is an index into AnimationData's frame table, not a position in the sequence.
		data.drawFrame(g, x, y, false, false, frame);
	}
}
