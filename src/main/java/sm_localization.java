/*
 * Locates bright spots frame by frame in the first two channels of a multichannel stack, refines
 * each spot with a bounded Gaussian fit, and, for channels flagged as dimeric, adds a separation
 * length and angle taken from image moments. run drives the process. showDialog finds a float
 * "core" image whose last row stores the ids of the amplitude, offset and original images, and
 * opens the binary output. ReadWaterMark then loads the optical parameters from that row.
 * Per-pixel result arrays (ML_*), indexed by x+width*y, are shared by the pairing, collision and
 * tracking steps, which link channel-0 spots to channel-1 spots and follow the pairs through the
 * frames. The results go to a text log, a binary stream that showDialog opens and run closes,
 * arrow overlays and per-track plots, so showDialog must succeed before any output is written.
 */
import fiji.util.gui.GenericDialogPlus;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;

/**
 * Single molecule and dimer localization, pairing between two channels and tracking over frames.
 */
public class sm_localization implements PlugIn {

	/**
	 * OR, OFF, CO, CR and AMP hold the stacks of the original, offset, core, chromatic and
	 * amplitude images; run assigns them only after their sizes have been checked against the
	 * offset image.
	 */
	ImagePlus original, offset, core, chromatic, amplitude, enhance;
	ImageStack OR, OFF, CO, CR, AMP, ENH;
	// ids of the images found through the watermark of the core image
	private int core_image_id = -1;
	/**
	 * Window ids read from columns 14, 15 and 16 of the last row of the core image by
	 * get_images_id; showDialog passes them to WindowManager to pick the images.
	 */
	private int amp_image_id = -1;
	private int offset_image_id = -1;
	private int origin_image_id = -1;
	private int enhance_image_id = -1;
	/**
	 * True when the dialog choice is the first entry ("NULL chromatic image"); channel 1 positions
	 * are then left uncorrected, because the shift arrays are filled with zeros.
	 */
	private boolean chromatic_null=true;

	/**
	 * Spacing in nm between the sub-pixel offsets of the ML kernels; run derives the kernel grid
	 * size from lattice divided by this step.
	 */
	public final float ml_step_size = 10.0f;
	/**
	 * J1root1 is the first zero of the Bessel function J1; the PSF builders scale distances so
	 * that the radius 0.61*lambda/NA lands on it.
	 */
	public final float J1root1 = 3.8317f;
	public final float J1root2 = 7.0156f;

	private int original_index = 0;
	/**
	 * Overwritten by showDialog with the index of the chosen entry in the chromatic list, where 0
	 * stands for no chromatic image.
	 */
	private int chromatic_index = 1;
	private int core_index = 2;
	private int amplitude_index = 3;
	private int offset_index = 4;

	private FloatProcessor chromeP;

	// core parameters
	private boolean []channel_on = new boolean [] {true, true, false, false};
	/**
	 * Indexes follow arrow_select: 0 draws channel-1 dimer arrows, 1 draws channel-2 dimer arrows,
	 * 2 draws the vector from the channel-2 spot to the channel-1 spot, and 3 draws motion to the
	 * next frame.
	 */
	private boolean []arrow_on = new boolean [] {false, false, false, false};
	private boolean method_on = true;
	private boolean auto_search = false;
	public final int max_channels = 4;
	/**
	 * Number of frames processed; run reduces it when the stacks hold fewer frames than this for
	 * the used channels.
	 */
	private int slices_cap = 10;
	/**
	 * The 7x7 window is used for moments, fitting and kernels; kwh2 is its half width, 3, and the
	 * k_* bounds keep every window inside the image.
	 */
	final int kernel_w = 7;
	final int kwh2 = kernel_w/2;
	private float kernel [];
	private float[][] ML_kernels;
	private float[][][] ML_dimeric_kernels;
	/**
	 * Radii in nm; run converts each into a list of integer pixel offsets that lie inside the
	 * circle, measured on the lattice.
	 */
	private float collision_radius = 500.0f;
	private float catch_radius = 300.0f;
	/**
	 * Bucket width in nm for the pair-distance histograms that run logs.
	 */
	final float catch_bucket = 20.0f;
	private float track_radius = 200.0f;
	private int track_len = 6;
	/**
	 * Emission wavelengths in nm per channel; ReadWaterMark overwrites them from the core image.
	 */
	private float[] lambdas = {580.0f, 510.0f, 670.0f, 440.0f};
	private float NA=1.33f;
	/**
	 * Pixel size in nm; ReadWaterMark overwrites it. Fitted positions are stored in nm, so they
	 * are divided by this value to get back pixel coordinates.
	 */
	public float lattice = 100.0f; // nm per pixel
	/**
	 * showDialog recomputes noise_sigma2 as std_dev squared.
	 */
	public double noise_sigma2 = 500;
	public double std_dev = 100;
	public float max_separation = 130;
	/**
	 * angles and separations set the grid of dimer kernels, with angle i*pi/angles and separation
	 * (j+1)*max_separation/separations; ReadWaterMark overwrites all three values.
	 */
	public int angles=9; // angle increment pi/angles
	public int separations=4; // separation increment max_separation/separations
	/**
	 * Per-channel dimer flag, decoded from bits 1, 2, 4 and 8 of the watermark value; it decides
	 * whether metric or metric_centroid gives the initial offset.
	 */
	private boolean[] dimer_on = {false, true, false, false};
	private int channels_used = 2;
	private int channels_orig;
	/**
	 * Lowest amplitude a local maximum may have, per channel; line_search_threshold overwrites it
	 * when auto search is on.
	 */
	private float[] int_threshold = {400.0f, 400.0f, 400.0f, 400.0f};
	private float[] match_threshold = {1.0f, 1.0f, 1.0f, 1.0f};
	String [] arrow_select =new String [] {"red-ch1", "green-ch2", "green to red", "motion"};
	public double time_step = 1.;
	private String output_name = "vectors ";
	public ImagePlus results;

	private int width, height;
	private float[] maxima;
	/**
	 * Per channel, frame and pixel results; only the pixel of a merged local maximum carries an
	 * entry. x and y are absolute positions in nm, and ML_valid marks the entries that the fit,
	 * pairing and collision steps kept.
	 */
	private float[][][] ML_x;
	private float[][][] ML_y;
	private boolean[][][] ML_valid;
	private float[][][] ML_separation;
	private float[][][] ML_theta;
	private float[][][] ML_amp;
	private float[][][] ML_offset;
	/**
	 * ROI bounds in pixels, with the high ends exclusive; local_maxima and the display loops scan
	 * within them.
	 */
	private int lowx, lowy, highx, highy;
	/**
	 * Arrow lengths are multiplied by this factor so that nm-scale vectors become visible, for
	 * example 50 nm at 100 nm per pixel draws a 10-pixel arrow.
	 */
	private final int vector_zoom = 20;

	/**
	 * Upper bound on the number of tracks seeded from frame 0; the seeding loop writes one row per
	 * paired spot.
	 */
	private final int track_limit = 100000;
	/**
	 * Only the first tracks_plot_limit reported tracks receive names and plot rows.
	 */
	private final int tracks_plot_limit = 50;
	private final String [] tracks_plot_legends={" Length (nm)"," Vinculin "};
	private String [] tracks_plot_names = new String [tracks_plot_limit];
	/**
	 * catchx/catchy and colx/coly are pixel offset lists, built in run, for the catch and
	 * collision radii; catch_pixels and col_pixels give how many entries are filled.
	 */
	int cocount = 0;
	int k_y_low, k_y_high, k_x_low, k_x_high;
	int []catchx, catchy;
	int catch_pixels;
	int []colx, coly;
	int col_pixels;
	/**
	 * Subtracted from every third-channel sample before sampling() averages it.
	 */
	float Vinculin_background = 300;
	/**
	 * When set, a frame of a track is reported only if its channel-0 amplitude is 40 to 60 percent
	 * of the amplitude one or two frames earlier.
	 */
	boolean stepbleaching = true;

	/**
	 * The first line of pathsavedfile holds the output path used last time, and run reads it back
	 * into output_file_name before the dialog.
	 */
	private String output_file_name ="E:/SMTrack.bin";
	private String pathsavedfile ="SMTrackDefaultPath.txt";

	/**
	 * Text log written next to the binary output; every append call skips it while it is null.
	 */
	private PrintWriter outLogWriter = null;

	/**
	 * dos wraps bos and fos. showDialog opens it and writes the header, run and
	 * save_Pair_Coordinates append to it, and it is closed at the end of run or when the dialog is
	 * shown again.
	 */
	private FileOutputStream fos=null;
	private BufferedOutputStream bos=null;
	private DataOutputStream dos=null;

	boolean debug = false;

	/**
	 * Returns the first line of the file, or null when the file cannot be opened or read, because
	 * IO errors are swallowed; run treats null as no saved path.
	 */
	private String readtextfileFirstLine(String filepath)
	{
		String mystr = null;
		File file = new File(filepath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			mystr = reader.readLine();
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e1) {
			}
		}
		return mystr;
	}

	/**
	 * Replaces the file's content with a single line; write errors are ignored.
	 */
	private void writetextfile(String filepath , String mystr)
	{
		FileWriter fw;
		try {
			fw = new FileWriter(filepath);
			PrintWriter out = new PrintWriter(fw);
			out.println(mystr);
			out.close();
		}
		catch(IOException e){
		}
	}

	/**
	 * Builds the block of settings that run writes first into the text log, one "name=value" entry
	 * per line with CRLF endings.
	 */
	private String currentSettingContent()
	{
		String settings = "";
		settings=settings+"NA="+NA+"  lattice="+lattice+"\r\n";
		settings=settings+"channels_used= "+channels_used+"\r\n";
		settings=settings+"dimer: "+dimer_on[0]+"\t"+dimer_on[1]+"\t"+dimer_on[2]+"\t"+dimer_on[3]+"\r\n";
		settings=settings+"lambdas: "+lambdas[0]+"\t"+lambdas[1]+"\t"+lambdas[2]+"\t"+lambdas[3]+"\r\n";
		settings=settings+"chromatic_null= "+chromatic_null+"\r\n";
		settings=settings+"catch radius= "+catch_radius+"\r\n";
		settings=settings+"track radius= "+track_radius+"\r\n";
		settings=settings+"collision radius= "+collision_radius+"\r\n";
		settings=settings+"minimum track length= "+track_len+"\r\n";
		settings=settings+"time per frame= "+time_step+"\r\n";
		settings=settings+"limit number of frames= "+slices_cap+"\r\n";
		settings=settings+"amplitude threshold: "+int_threshold[0]+"\t"+int_threshold[1]+"\t"+int_threshold[2]+"\t"+int_threshold[3]+"\r\n";
		settings=settings+"auto search? "+auto_search+"\r\n";
		settings=settings+"Maximum Likelihood?  "+method_on+"\r\n";
		settings=settings+"step bleaching?  "+stepbleaching+"\r\n";
		settings=settings+"Vinculin_background= "+Vinculin_background+"\r\n";
		return settings;
	}

	/**
	 * Creates or truncates the log file; on failure outLogWriter keeps its previous value, null in
	 * a fresh instance, and false is returned.
	 */
	private boolean openLogTextFile(String filepath)
	{
		boolean isok = true;
		FileWriter fw;
		try {
			fw = new FileWriter(filepath);
			outLogWriter= new PrintWriter(fw);
		}
		catch(IOException e){
			isok = false;
		}
		return isok;
	}

	private void appendLogTextFile(String mystr)
	{
		if(null != outLogWriter)
			outLogWriter.println(mystr);
	}

	private void closeLogTextFile()
	{
		if(null != outLogWriter)
			outLogWriter.close();
	}

	/**
	 * Plugin entry point. It loops on the dialog until the inputs pass the size checks, localizes
	 * spots in channels 0 and 1 frame by frame, pairs and prunes them, tracks the pairs from frame
	 * 0 onward, then writes logs, the binary output and the plots.
	 */
	public void run(String arg)
	{
		// The settings file sits in the folder the class was loaded from; when the class comes
		// from a jar that location is a file, so the working directory is used instead.
		File jarPath=new File(URI.create(this.getClass().getProtectionDomain().getCodeSource().getLocation().toString()));
		File propertiesPath=jarPath;
		if(propertiesPath.isDirectory()== false)
			propertiesPath=new File("."); // current execution path

		String settingfolderpath = propertiesPath.getAbsolutePath();
		String settingfilepath = settingfolderpath+"/"+pathsavedfile;

		String savedpath;
		savedpath=readtextfileFirstLine( settingfilepath );
		if(savedpath != null)
			output_file_name = savedpath;
		else if(IJ.isMacOSX() )
		{
			output_file_name ="/Users/Admin/SMTrack.bin";
		}

		boolean isOK;
		// Each failed check shows a message and re-opens the dialog; cancelling the dialog leaves
		// run without writing anything.
		do
		{
			if(!showDialog()) return;

			// channels_orig is the channel count of the original image, used as the slice stride
			// of OR; channels_used, e.g. 3 when ch1 and ch3 are ticked, is the stride of the
			// amplitude, offset and core stacks.
			channels_orig = original.getNChannels();
			channels_used=0;
			boolean channelsOK = true;
			for(int i=0;i<max_channels;i++) if(channel_on[i]) channels_used=i+1;
			for(int i=0;i<max_channels;i++)
				if(channel_on[i] && i>=channels_orig)
				{ IJ.showMessage("stack has not enough channels"); channelsOK = false; }
			if(channels_used<1) { IJ.showMessage("no channels selected"); channelsOK = false; }

			// The core image is one row taller than the offset image because its last row carries
			// the watermark; width and slice count must be equal.
			if(offset.getHeight()+1 == core.getHeight() && offset.getWidth() == core.getWidth() && offset.getStackSize() == core.getStackSize()){
				OFF = offset.getStack();CO = core.getStack();
				// ReadWaterMark also replaces channels_used, lambdas, NA, lattice and the dimer
				// flags with the values stored in the core image, so the checks below use the
				// stored channel count.
				isOK = ReadWaterMark (CO, OFF) && channelsOK;
			}
			else{
				IJ.showMessage("B="+offset.getStackSize()+"   C="+core.getStackSize());
				IJ.showMessage("minimum error and core image do not match in dimensionality");
				isOK = false;
			}
			if(false==chromatic_null)
			{
				if(offset.getHeight() == chromatic.getHeight() && offset.getWidth() == chromatic.getWidth()){
					// The chromatic image needs an x-shift and a y-shift slice for each channel
					// after the first, e.g. two slices for two channels, and each must be float.
					if(chromatic.getStackSize() < (channels_used-1)*2) {
						IJ.showMessage("chromatic channel has not enough channels");
						isOK = false;
					}
					else{
						CR = chromatic.getStack();
						for(int i=1;i<=(channels_used-1)*2;i++)
						{
							ImageProcessor chp = CR.getProcessor(i);
							if(!FloatProcessor.class.isInstance(chp))
								isOK = false;
						}
						if(false == isOK)
						{
							IJ.showMessage("chromatic image must be float multichannel image");
						}
					}
				}
				else{
					IJ.showMessage("minimum error and chromatic image do not match in dimensionality");
					isOK = false;
				}
			}

			if(offset.getHeight() == original.getHeight() && offset.getWidth() == original.getWidth()){
				// The original must hold channels_used slices per frame of the offset image.
				if(original.getStackSize() < channels_used*offset.getNSlices()) {
					IJ.showMessage("original has not enough channels");
					isOK = false;
				}
				else
					OR = original.getStack();
			}
			else{
				IJ.showMessage("minimum error and original image do not match in dimensionality");
				isOK = false;
			}

			if(offset.getHeight() == amplitude.getHeight() && offset.getWidth() == amplitude.getWidth()){
				if(amplitude.getStackSize() < channels_used*offset.getNSlices()) {
					IJ.showMessage("amplitude has not enough channels");
					isOK = false;
				}
				else{
					AMP = amplitude.getStack();
					// only the first slice is checked
					if(1 <= AMP.getSize())
					{
						ImageProcessor chp = AMP.getProcessor(1);
						if(!FloatProcessor.class.isInstance(chp))
							isOK = false;
					}
					if(false == isOK)
					{
						IJ.showMessage("amplitude image must be float multichannel image");
					}
				}
			}
			else{
				IJ.showMessage("minimum error and amplitude image do not match in dimensionality");
				isOK = false;
			}

			if(slices_cap < 1){
				IJ.showMessage("slices cap must be 1 or greater");
				isOK = false;
			}
		} while(!isOK);

		// Saves the chosen output path so the next run starts with it.
		writetextfile( settingfilepath , output_file_name);

		// The text log is the binary output name with ".txt" appended.
		if(openLogTextFile(output_file_name+".txt") ==false || outLogWriter == null)
		{
			IJ.log("can open the Log text file!");
		}
		appendLogTextFile(currentSettingContent());
		// Limits the frame count to what the offset stack holds, e.g. 50 slices with 2 channels
		// and a cap of 30 gives 25 frames.
		if(slices_cap*channels_used > offset.getStackSize()) slices_cap = offset.getStackSize()/channels_used;

		// Clearing the change flags stops ImageJ from asking to save these images when they are
		// closed.
		offset.changes = false;
		core.changes = false; original.changes = false; amplitude.changes = false;
		if(false==chromatic_null)
			chromatic.changes = false;

		IJ.log("testing point 1 ");
		width = OFF.getWidth();
		height = OFF.getHeight();
		String arrow_title = "arrow plot-"+output_name;
		Roi rt = original.getRoi();
		// An area ROI is clipped to the image; without one, the whole image becomes the ROI so
		// that rt.contains can be used in every case.
		if((rt != null) && (rt.isArea()))
		{
			Rectangle bounds = rt.getBounds();
			this.lowx = Math.max(0, bounds.x);
			highx = Math.min(width, this.lowx+bounds.width);
			this.lowy = Math.max(0, bounds.y);
			highy = Math.min(height, this.lowy+bounds.height);
			String buffer = "ROI lower x="+this.lowx+" higher x="+highx+" lower y="+this.lowy+" higher x="+highy;
			appendLogTextFile(buffer);IJ.log(buffer);
		}
		else {
			IJ.log("Null ROI"); appendLogTextFile("Null ROI");
			this.lowx = 0; highx = width;this.lowy = 0; highy = height;
			rt = new Roi(0,0,width,height);
		}

		// Each arrow stack holds one RGB frame per processed frame, built from up to three
		// channels of the original converted to 8-bit; the original interleaves channels, so
		// channel j of frame z is slice j+z*channels_orig+1.
		ImageStack []arrow_stack = new ImageStack[max_channels];
		for(int i=0;i<max_channels;i++)
			if(arrow_on[i]){
				arrow_stack[i] = new ImageStack(width, height);
				for(int z=0;z<slices_cap;z++){
					ColorProcessor cp = new ColorProcessor(width, height);
					for(int j=0;j<channels_used && j < 3 ;j++)
					{
						int slice=j+z*channels_orig;
						ByteProcessor or = (ByteProcessor)OR.getProcessor(slice+1).convertToByte(true);
						cp.setChannel(j+1, or);
					}
					arrow_stack[i].addSlice("z="+z, cp);
				}
			}

		// setting X boundary
		k_y_low = kwh2; if(k_y_low < this.lowy) k_y_low = this.lowy; k_y_high = height - kwh2;if(k_y_high > highy) k_y_high = highy;
		// The y and x scan ranges start at kwh2 and end kwh2 before the image edge, and they are
		// narrowed to the ROI, so a 7x7 window around any scanned pixel stays inside the image,
		// e.g. x from 3 to 508 for width 512.
		k_x_low = kwh2; if(k_x_low < this.lowx) k_x_low = this.lowx; k_x_high = width - kwh2;if(k_x_high > highx) k_x_high = highx;
		// set ml window size
		int ml_win_size=(int)Math.floor(lattice/ml_step_size+0.99999f)+1;
		if(ml_win_size%2 == 0 ) ml_win_size++;
		int ml_win_hsize=ml_win_size/2;// half size
		IJ.log("ml steps"+ml_win_size);
		// Pair numbering: pair_index[j][i] with i<j gets a running index, so two channels give one
		// pair (index 0) and three channels give three pairs; every other entry stays -1.
		int npairs=channels_used*(channels_used-1)/2;
		int[][] pair_index=new int[channels_used][channels_used];
		for(int j=0;j<channels_used;j++)
			for(int i=0;i<channels_used;i++)
			{
				pair_index[i][j]=-1;
			}
		int pair_index_acum=0;
		for(int i=0;i<channels_used-1;i++)
			for(int j=i+1;j<channels_used;j++)
			{
				pair_index[j][i] = pair_index_acum;
				pair_index_acum++;
			}
		if(npairs != pair_index_acum)
		{
			IJ.showMessage("index built failed");
			return;
		}
		// For each pair, frame and channel-0 pixel: omega holds the pair distance in nm,
		// paired_index holds the pixel index of the matched channel-1 spot, and mask marks the
		// pairs that survive.
		float[][][] omega=new float[npairs][slices_cap][width*height];
		int[][][] paired_index=new int[npairs][slices_cap][width*height];
		boolean[][][] mask=new boolean[npairs][slices_cap][width*height];
		for(int i=0;i<npairs;i++)
			for(int z=0;z<slices_cap;z++)
				for(int j=0;j<width*height;j++)
				{
					omega[i][z][j]=0;mask[i][z][j]=false;
				}

		boolean[] mask_centroid = new boolean [width*height];
		boolean[] mask_centroid_reduced = new boolean [width*height];
		// collision calculations
		int collision = (int)Math.floor((collision_radius+lattice-0.01f)/lattice); // reduced radius
		// Collision offsets: (500+100-0.01)/100 floors to 5, so the list holds at most (2*5+1)^2 =
		// 121 entries; only offsets within the radius, without the centre, are kept.
		colx = new int [collision*collision*4 + collision*4 +1];
		coly = new int [collision*collision*4 + collision*4 +1];
		int count_c = 0;
		for(int y=-collision; y<=collision; y++)
			for(int x=-collision; x<=collision; x++)
			{
				if(((x*x+y*y)*lattice*lattice) <= collision_radius*collision_radius)
					if( (x!=0) || (y!=0) )
					{
						colx[count_c] = x; coly[count_c] = y; count_c++;
					}
			}

		col_pixels = count_c;

		// The catch offset list, unlike the collision list, keeps the centre offset (0,0), because
		// a pair may sit on the same pixel in both channels.
		int catch_size=(int)Math.floor((catch_radius+lattice-0.01f)/lattice);
		catchx = new int [catch_size*catch_size*4 + catch_size*4 +1];
		catchy = new int [catch_size*catch_size*4 + catch_size*4 +1];
		count_c = 0;
		for(int y=-catch_size; y<=catch_size; y++)
			for(int x=-catch_size; x<=catch_size; x++)
				if(((x*x+y*y)*lattice*lattice) <= catch_radius*catch_radius)
				{
					catchx[count_c] = x; catchy[count_c] = y;
					count_c++;
				}
		catch_pixels = count_c;

		// Offsets searched for a track's next position; with track_radius 200 and lattice 100 the
		// square runs from -2 to 2 and the disc keeps 13 offsets.
		int track_size=(int)Math.floor((track_radius+lattice-0.01f)/lattice);
		int trackx[] = new int [track_size*track_size*4 + track_size*4 +1];
		int tracky[] = new int [track_size*track_size*4 + track_size*4 +1];
		count_c=0;
		for(int y=-track_size; y<=track_size; y++)
			for(int x=-track_size; x<=track_size; x++)
				if(((x*x+y*y)*lattice*lattice) <= track_radius*track_radius)
				{
					trackx[count_c] = x; tracky[count_c] = y;
					count_c++;
				}
		int track_pixels=count_c;

		// histogram of pair distances in buckets of catch_bucket nm
		int max_hist=(int)(Math.floor(catch_radius/catch_bucket+0.5)+1);
		// Histogram buckets: floor(300/20+0.5)+1 = 16 buckets, so any distance up to catch_radius
		// rounds to an index of at most 15.
		int []hist0=new int[max_hist];

		ML_x=new float[channels_used][slices_cap][];
		ML_y=new float[channels_used][slices_cap][];
		ML_valid=new boolean[channels_used][slices_cap][];
		ML_separation=new float[channels_used][slices_cap][];
		ML_theta=new float[channels_used][slices_cap][];
		ML_amp=new float[channels_used][slices_cap][];
		ML_offset=new float[channels_used][slices_cap][];
		String title = "LOCAL MAXIMA of " + output_name;
		// ls shows every local maximum at 150 and each merged maximum at 255; lms2 later shows the
		// valid spots after pairing. Both use the slice order ch+z*channels_used.
		ImageStack ls =  new ImageStack(width,height);
		String title2 = "VALID MAXIMA of " + output_name;
		ImageStack lms2 =  new ImageStack(width,height);
		for(int i=0; i < channels_used*slices_cap;i++)
		{
			ByteProcessor ip=new ByteProcessor(width,height);
			ls.addSlice("ch="+i%channels_used+" z="+i/channels_used, ip);
			ByteProcessor ip2=new ByteProcessor(width,height);
			lms2.addSlice("ch="+i%channels_used+" z="+i/channels_used, ip2);
		}
		ImageStack [] lms = new ImageStack[channels_used];

		// Slices 1 and 2 of the chromatic image give, per pixel, the x and y shift in nm that is
		// subtracted from channel-1 positions.
		float [] peak_chromatic_x= new float [width*height];
		float [] peak_chromatic_y= new float [width*height];
		if(false==chromatic_null)
		{
			peak_chromatic_x =  (float [])CR.getProcessor(1).getPixels();
			peak_chromatic_y =  (float [])CR.getProcessor(2).getPixels();
		}
		else
		{
			Arrays.fill(peak_chromatic_x, 0.0f);
			Arrays.fill(peak_chromatic_y, 0.0f);
		}

		// find the single and dimer localizations in ch0 & ch1
		for(int ch=0; ch < 2;ch++)
		{
			// Only channels 0 and 1 are localized, whatever other channels are ticked; the pairing
			// and tracking steps below use only these two.
			if(channel_on[ch]==true)
			{
				make_Gaussian_PSF(NA, lambdas[ch], lattice, 0.0f, 0.0f);

				// One 7x7 Airy kernel per sub-pixel offset, ordered with the row outer and the
				// column inner, so entry count_m matches the offset (x, y) in ml_step_size units.
				ML_kernels = new float[ ml_win_size*ml_win_size ][];
				int count_m = 0;
				for(int y=-ml_win_hsize;y<=ml_win_hsize;y++)
					for(int x=-ml_win_hsize;x<=ml_win_hsize;x++)
				{
					ML_kernels[count_m] = make_ML_PSF_None(NA, lambdas[ch], lattice,x*ml_step_size, y*ml_step_size);
					count_m++;
				}

				if(dimer_on[ch] == true)
				{
					// Entry 0 holds the single-spot kernels; entry i+j*angles+1 holds the dimer at
					// angle i*pi/angles and separation (j+1)*max_separation/separations, e.g. 9
					// angles and 4 separations give 37 sets.
					ML_dimeric_kernels = new float[ angles*separations+1 ][ml_win_size*ml_win_size][];
					ML_dimeric_kernels[0] = ML_kernels;
					for(int i=0;i<angles;i++)for(int j=0;j<separations;j++)
					{
						float theta_degree=i*(float)Math.PI/angles;
						float delta=(j+1)*max_separation/separations;
						int index=i+j*angles+1;
						count_m=0;
						for(int y=-ml_win_hsize;y<=ml_win_hsize;y++)
							for(int x=-ml_win_hsize;x<=ml_win_hsize;x++)
						{
							ML_dimeric_kernels[index][count_m] = make_dimeric_ML_PSF_None(NA, lambdas[ch], lattice,
											theta_degree, delta,x*ml_step_size, y*ml_step_size);
							count_m++;
						}
					}
				}

				String message = "dimer on " +dimer_on[ch]+ " ch="+ch+" threshold="+int_threshold[ch];
				appendLogTextFile(message);
				IJ.log(message);

				// Copies each ML kernel into a 7x7 float slice whose label gives its column and
				// row in the offset grid.
				lms[ch] = new ImageStack(kernel_w, kernel_w);
				for(int y=0;y<ml_win_size*ml_win_size;y++)
				{
					FloatProcessor fp = new FloatProcessor(kernel_w, kernel_w);
					for(int py=0;py<kernel_w;py++)
						for(int px=0;px<kernel_w;px++)
							fp.setf(px,py,ML_kernels[y][px+py*kernel_w]);
					lms[ch].addSlice("mask["+y%ml_win_size+","+y/ml_win_size+"]", fp);
				}

				Estmator estimator=new Estmator();

				for(int z=0; z < slices_cap;z++)
				{
					// ls, AMP, OFF and CO use channels_used as the slice stride, whereas OR uses
					// channels_orig, so the same channel and frame map to different slice numbers.
					ImageProcessor lmp_ch = ls.getProcessor(ch+(z)*channels_used+1);
					ImageProcessor oi=OR.getProcessor(ch+(z)*channels_orig+1);
					int offt= ch+z*channels_used;
					FloatProcessor ampI = (FloatProcessor)AMP.getProcessor(offt+1);
					FloatProcessor offI = (FloatProcessor)OFF.getProcessor(offt+1);
					FloatProcessor core = (FloatProcessor)CO.getProcessor(offt+1);

					double [] origin=new double[height*width];
					// A double copy of the raw frame; both the moment window and the Gaussian fit
					// read from it.
					for(int i=0;i<height*width;i++) origin[i]=oi.getf(i);

					// line_search_threshold runs at most once per channel because it clears
					// search_first, so later frames reuse the threshold found on the first frame.
					if(auto_search) line_search_threshold(ampI, core, ch);
					local_maxima(mask_centroid, ampI, core, ch);
					reduce_maxima(mask_centroid, mask_centroid_reduced);

					for(int x=lowx;x<highx; x++)
						for(int y=lowy;y<highy; y++)
						{
							int pco = 0;
							if(mask_centroid[x+width*y] == true ) pco = 150;
							if(mask_centroid_reduced[x+width*y] == true ) pco = 255;
							lmp_ch.set(x,y,pco);
						}

					ML_x[ch][z] = new float [width*height];
					ML_y[ch][z] = new float [width*height];
					ML_valid[ch][z] = new boolean [width*height];
					ML_separation[ch][z] = new float [width*height];
					ML_theta[ch][z] = new float [width*height];
					ML_amp[ch][z] = new float [width*height];
					ML_offset[ch][z] = new float [width*height];
					for(int i=0;i<width*height;i++) ML_valid[ch][z][i] = false;
					int great_count = 0;
					// Gaussian width in nm taken from the diffraction limit, e.g. 0.22*580/1.33 is
					// about 95.9 nm for channel 0.
					double sigma=0.22*lambdas[ch]/NA;
					for(int y = k_y_low;y<k_y_high;y++){
						for(int x = k_x_low;x<k_x_high;x++)
						{
							int l=x+y*width;
							// Only merged maxima inside the ROI shape and the window bounds are
							// fitted; all other pixels keep ML_valid false.
							if( (mask_centroid_reduced[l] == true) && rt.contains(x, y) ) {
								great_count++;
								double a0=ampI.getf(x,y);
								double b0=offI.getf(x,y);
								double x1=0;
								double y1=0;
								double theta=0;
								double separation=0;
								double a=0;
								double b=0;
								int win_size=kernel_w*kernel_w;
								double[] win = new double[win_size];
								// The window minimum is subtracted so that every weight is
								// non-negative before the moments are taken.
								double min=loadWindow(origin, width, height, x, y, kwh2, win);
								for(int i=0;i<win_size;i++) win[i]=win[i]-min;
								double[] meter2;
								if(dimer_on[ch] )
								{
									meter2 = metric(win, kernel_w, kernel_w, kwh2, kwh2, kwh2);
								}
								else
									meter2 = metric_centroid(win, kernel_w, kernel_w, kwh2, kwh2, kwh2);
								double x0 = meter2[0];
								double y0 = meter2[1];
								double max_shift = 2.0f*lattice;
								boolean flag;
								// A moment centroid within two pixels of the maximum becomes the
								// starting point, and it is kept as the result, with flag true,
								// even when the fit then fails; otherwise the fit starts at the
								// pixel centre and its success decides validity. A zero-sum window
								// gives NaN offsets, which fail this test.
								if( ( Math.abs(x0) < max_shift ) && ( Math.abs(y0) < max_shift) )
								{
									a = a0; b = b0; x1 = x0; y1 = y0; flag = true;
									double [] meter = new double[]{a0,b0,x0,y0};
									if(estimator.estimate_gaussian_fit( x,y, origin, width,height,kernel_w, sigma, meter , method_on) )
									{
										x1 = meter[2]; y1 = meter[3]; a = meter[0]; b = meter[1];
									}
								}
								else
								{
									double [] meter = new double[]{a0,b0,0,0};
									flag = estimator.estimate_gaussian_fit( x,y, origin, width,height,kernel_w, sigma, meter, method_on);
									if(flag)
									{
										x1 = meter[2]; y1 = meter[3]; a = meter[0]; b = meter[1];
									}
								}
								if(dimer_on[ch] )
								{
									separation = meter2[2];
									theta = meter2[3];
								}

								// The dimer separation must be under 7 pixels (700 nm at 100 nm
								// per pixel); single spots keep separation 0 and pass.
								if( (separation < 7.0f*lattice) && flag )
								{
									// Absolute position in nm, e.g. pixel x=10 with a fitted
									// offset of 23.5 nm gives 1023.5 nm at lattice 100.
									ML_x[ch][z][l] = x*lattice+(float)x1;
									ML_y[ch][z][l] = y*lattice+(float)y1;
									ML_theta[ch][z][l] = (float)theta;
									ML_separation[ch][z][l] = (float)separation;
									ML_valid[ch][z][l] = true;
									ML_amp[ch][z][l] = (float)a;
									ML_offset[ch][z][l] = (float)b;
								}
								else{
									ML_x[ch][z][l] = 0;
									ML_y[ch][z][l] = 0;
									ML_valid[ch][z][l] = false;
								}
								if(ch > 0) // chromatic correction of the second channel
								{
									float vchx = (peak_chromatic_x[l]);
									float vchy = (peak_chromatic_y[l]);
									ML_x[ch][z][l] = ML_x[ch][z][l]-vchx;
									ML_y[ch][z][l] = ML_y[ch][z][l]-vchy;
								}
							}
						}
					}

					int count=0;
					int localcount=0;
					for(int x=0;x<width;x++)
						for(int y=0;y<height;y++)
						{
							if(ML_valid[ch][z][x+width*y]) count++;
							if(mask_centroid_reduced[x+width*y]) localcount++;
						}
					String message2 = " local maxima="+ localcount+" in z="+z+" ch="+ch;
					appendLogTextFile(message2); IJ.log(message2);
				}
			}
		}

		ImagePlus local_maxima = new ImagePlus(title, ls);
		local_maxima.setOpenAsHyperStack(true);
		local_maxima.setDimensions(channels_used, slices_cap, 1);
		CompositeImage comp_local_maxima = new CompositeImage(local_maxima);
		comp_local_maxima.show();

		// Pairing covers only channel 0 against channel 1 (ch=0, ch2=1), and only when both are
		// enabled.
		for(int ch=0; ch < 1;ch++)
		{
			if(channel_on[ch]==true)
			{
				for(int ch2=ch+1; ch2 < 2;ch2++)
				{
					if(channel_on[ch2]==true)
					{
						String message = "measurements channels ("+ch+"->"+ch2+")";
						appendLogTextFile(message); IJ.log(message);
						for(int hi=0;hi<max_hist;hi++) hist0[hi]=0;
						int pi=pair_index[ch2][ch];
						for(int z=0; z < slices_cap;z++)
						{
							int counter=0;
							// crossValidate must run first: it fills paired_index and leaves only
							// paired spots valid, and collisionCheck relies on both when it
							// removes crowded pairs.
							crossValidate(ML_valid[ch][z], ML_valid[ch2][z],
									ML_x[ch][z], ML_y[ch][z],ML_x[ch2][z], ML_y[ch2][z],
									omega[pi][z], paired_index[pi][z], mask[pi][z],
									width, height);
							int collisions=collisionCheck(ML_valid[ch][z], ML_valid[ch2][z],
									paired_index[pi][z], mask[pi][z],
									width, height);
							for(int x=0;x<width;x++)
								for(int y=0;y<height;y++)
								{
									int offt=x+width*y;
									if(mask[pi][z][offt])
									{
										// Distances are at most catch_radius, so the rounded
										// bucket index stays inside hist0.
										hist0[(int)Math.floor(omega[pi][z][offt]/catch_bucket+0.5)]++;
										counter++;
									}
								}
							ImageProcessor lmp_ch = lms2.getProcessor(ch+z*channels_used+1);
							ImageProcessor lmp_ch2 = lms2.getProcessor(ch2+z*channels_used+1);
							for(int x=0;x<width;x++)
								for(int y=0;y<height;y++)
								{
									lmp_ch.set(x,y, (ML_valid[ch][z][x+width*y]? 255 : 0));
									lmp_ch2.set(x,y, (ML_valid[ch2][z][x+width*y]? 255 : 0));
								}
							String message2="collisions="+collisions+" found "+counter+" pairs ("+ch+"->"+ch2+") in z="+z;
							appendLogTextFile(message2); IJ.log(message2);
						}
						IJ.log("length histogram");appendLogTextFile("length histogram");
						for(int hi=0;hi<max_hist;hi++)
						{
							String message2 ="" +(int)(hi*catch_bucket)+"\t"+hist0[hi];
							appendLogTextFile(message2); IJ.log(message2);
						}
					}
				}
			}
		}

		ImagePlus validMaxima = new ImagePlus(title2, lms2);
		validMaxima.setOpenAsHyperStack(true);
		validMaxima.setDimensions(channels_used, slices_cap, 1);
		CompositeImage comp_validMaxima = new CompositeImage(validMaxima);
		comp_validMaxima.show();

		// Per-track state: hist1 counts matched frames, track_index and track_index2 hold the
		// channel-0 and channel-1 pixel indexes per frame, and distance_track holds the pair
		// distance per frame.
		int [] hist1 = new int [track_limit]; // number of frames found per track
		boolean [][] track_valid=new boolean [track_limit][slices_cap];
		float [][] distance_track = new float [track_limit][slices_cap];
		int[][] track_index = new int[track_limit][slices_cap];
		int[][] track_index2 = new int[track_limit][slices_cap];

		ImagePlus[] lp_track = new ImagePlus[max_channels];

		int[] at_id = new int[] {-1, -1, -1, -1};

		for(int i=0;i<max_channels;i++)
			if(arrow_on[i])
			{
				lp_track[i]= new ImagePlus(arrow_title+"-"+arrow_select[i], arrow_stack[i]);
				lp_track[i].show();
				at_id[i]=lp_track[i].getID();
			}

		float [][] length_plot = new float [tracks_plot_limit][slices_cap];
		float [][] vinculin_plot = new float [tracks_plot_limit][slices_cap];

		for(int z=0;z<slices_cap;z++)
			for(int i=0;i<tracks_plot_limit;i++)
			{
				length_plot[i][z]=-1.0f;
				vinculin_plot[i][z]=-1.0f;
			}
		int tracks=0;

		for(int ch=0; ch < 1;ch++)
		{
			if(channel_on[ch]==true)
			{
				for(int ch2=ch+1; ch2 < 2;ch2++)
				{
					if(channel_on[ch2]==true)
					{
						String message = "tracks in channels ("+ch+"->"+ch2+")";
						appendLogTextFile(message); IJ.log(message);
						for(int hi=0;hi<max_hist;hi++) hist0[hi]=0;
						int pi=pair_index[ch2][ch];
						int MotileCount=0;
						for(int y = k_y_low ; y < k_y_high ;y++)
							for(int x = k_x_low ;x < k_x_high ;x++)
							{
								// Every surviving pair in frame 0 seeds one track, in row-major
								// order.
								if(mask[pi][0][x+width*y]){
									track_index[MotileCount][0] = x+width*y;
									track_valid[MotileCount][0] = true;
									hist1[MotileCount]=0;
									MotileCount++;
								}
							}

						String countMsg = "track counter: "+MotileCount;
						appendLogTextFile(countMsg); IJ.log(countMsg);

						for(int j=0; j<MotileCount ; j++)
						{
							int offt = track_index[j][0];
							// The seed's reference vector is channel-0 amplitude and offset plus
							// channel-1 amplitude and offset; candidates in later frames are
							// compared against it.
							int index =paired_index[pi][0][offt];
							float x=ML_x[ch][0][offt];
							float y=ML_y[ch][0][offt];

							float [] amps = new float[] {
									ML_amp[ch][0][offt], ML_offset[ch][0][offt], ML_amp[ch2][0][index], ML_offset[ch2][0][index]
							};
							float x1=0, y1=0;
							float[] best_amps = new float[] {0, 0, 0, 0};
							for(int z=0; z<slices_cap ; z++)
							{
								// The current position in nm is truncated to a pixel, and the
								// track offsets around that pixel are searched for paired
								// channel-0 spots within track_radius.
								int x2 = (int)(x/lattice); int y2 = (int)(y/lattice);
								float limit = track_radius*track_radius;
								double score = -1.0;
								int cand_x=0, cand_y=0;
								for(int i=0;i<track_pixels;i++)
								{
									int x3=x2+trackx[i]; int y3=y2+tracky[i];
									if( x3>=0 && x3 < width && y3>=0 && y3 < height)
									{
										int offt3=x3+y3*width;
										if(mask[pi][z][offt3])
										{
											float xr=x-ML_x[ch][z][offt3];
											float yr=y-ML_y[ch][z][offt3];
											if((xr*xr)+(yr*yr) <= limit)
											{
												int ind=paired_index[pi][z][offt3];
												float[] cand_amps=new float[]{
														ML_amp[ch][z][offt3], ML_offset[ch][z][offt3],ML_amp[ch2][z][ind], ML_offset[ch2][z][ind]
												};
												// Among the candidates in range, the one whose
												// amplitude vector has the highest cosine similarity
												// wins, not the nearest one.
												double similarity = getSimilarity(amps, cand_amps);
												if(similarity > score)
												{
													score = similarity;
													x1=ML_x[ch][z][x3+y3*width]; y1=ML_y[ch][z][x3+y3*width];cand_x=x3;cand_y=y3;
													for(int z3=0;z3<4;z3++) best_amps[z3]=cand_amps[z3];
												}
											}
										}
									}
								}
								// A frame counts only if a candidate with non-negative similarity
								// was found. Frame 0 is searched too, so the seed itself usually
								// matches and hist1 includes frame 0.
								if(score >= 0)
								{
									// The matched position and amplitudes become the reference for
									// the next frame, so each frame is compared with the last
									// matched frame rather than the seed.
									x=x1; y=y1;
									track_valid[j][z] = true;
									hist1[j]++;
									int offt2=cand_x+width*cand_y;
									distance_track[j][z]=omega[pi][z][offt2];
									track_index2[j][z]=paired_index[pi][z][offt2];
									track_index[j][z]=offt2;
									for(int z3=0;z3<4;z3++) amps[z3]=best_amps[z3];
								}
								else
									track_valid[j][z] = false;
							}
						}

						PointRoi valid_track =null;
						// Reports tracks from the longest (slices_cap frames) down to track_len;
						// tracks with fewer matched frames are neither logged nor plotted.
						for(int len=slices_cap; len>=track_len ; len--) // track length test
						{
							String message2="track length=\t"+len; appendLogTextFile(message2); IJ.log(message2);
							for(int j=0;j<MotileCount ;j++)
							{
								if(hist1[j]==len)
								{
									tracks++;
									IJ.log(""); appendLogTextFile("");
									int index=track_index[j][0];
									double xT=ML_x[ch][0][index];
									double Ty=ML_y[ch][0][index];
									double xT2=xT/lattice;
									double Ty2=Ty/lattice;
									if(valid_track==null)
									{
										// Starting points of the reported tracks, in pixels, are
										// collected into one point ROI.
										valid_track= new PointRoi(xT2,Ty2);
									}
									else{
										valid_track = (PointRoi)valid_track.addPoint(xT2,Ty2);
									}
									String message3 = "track "+tracks+" @("+xT+", "+Ty+")";
									if(tracks<=tracks_plot_limit) tracks_plot_names[tracks-1] = message3;
									appendLogTextFile(message3);IJ.log(message3);
									if(channels_orig > 2)
										message3 ="time(s)"+"\t"+"x1(nm)"+"\t"+"y1(nm)"+"\t"+"x2(nm)"+"\t"+"y2(nm)"
										+"\t"+"GTC(nm)"+"\t"+"intensity(Vinculin)"+"\t"+"seperation1(nm)"+"\t"+"seperation2(nm)"
										+"\t"+"angle1"+"\t"+"angle2"+"\t"+"(angle1-angle2)"+"\t"+"angle1-2";
									else
										message3 ="time(s)"+"\t"+"x1(nm)"+"\t"+"y1(nm)"+"\t"+"x2(nm)"+"\t"+"y2(nm)"
										+"\t"+"GTC(nm)"+"\t"+"seperation1(nm)"+"\t"+"seperation2(nm)"
										+"\t"+"angle1"+"\t"+"angle2"+"\t"+"(angle1-angle2)"+"\t"+"angle1-2";
									appendLogTextFile(message3); IJ.log(message3);
									for(int z=0; z<slices_cap ; z++)
									{
										if(track_valid[j][z])
										{
											int offt = track_index[j][z];
											boolean keep=false;

											// Step-bleaching filter: with an amplitude of 1000 one
											// or two frames earlier, a frame at 500 is kept but
											// one at 700 is skipped.
											if(stepbleaching)
											{
												// keep only frames whose amplitude is about half of one of the two previous frames
												float amp0 = ML_amp[ch][z][offt];
												int z_prev=z-2;
												if(z_prev >=0 && track_valid[j][z_prev]==true)
												{
													int offt1 = track_index[j][z_prev];
													float amp1=ML_amp[ch][z_prev][offt1];
													if(amp0<0.6f*amp1 && amp0>0.4f*amp1) keep=true;
												}
												if(keep==false)
												{
													z_prev=z-1;
													if(z_prev >=0 && track_valid[j][z_prev]==true)
													{
														int offt1 = track_index[j][z_prev];
														float amp1=ML_amp[ch][z_prev][offt1];
														if(amp0<0.6f*amp1 && amp0>0.4f*amp1) keep=true;
													}
												}
											}
											else
												keep=true;
											if(keep)
											{
												float y0=ML_y[ch][z][offt];
												float x0=ML_x[ch][z][offt];
												double Seperation1=ML_separation[ch][z][offt];
												double theta0=ML_theta[ch][z][offt];
												if(arrow_on[0])
												{
													// Dimer arrow from the spot along theta, with a
													// length of separation/lattice*vector_zoom pixels,
													// e.g. 50 nm gives 10 pixels.
													float dx=(float)(Seperation1*Math.cos(theta0))/lattice*vector_zoom;
													float dy=(float)(Seperation1*Math.sin(theta0))/lattice*vector_zoom;
													float xTa=x0/lattice;float Tya=y0/lattice;
													float xTb=xTa+dx;float Tyb=Tya+dy;
													// drawArrow works on the current window and slice
													// through IJ commands, so the arrow stack and frame
													// are selected first.
													IJ.selectWindow(at_id[0]);IJ.setSlice(z+1);IJ.run("Overlay Options...", "stroke=yellow width=1 set");
													drawArrow(xTa, Tya, xTb, Tyb, false);
												}
												int offt2=track_index2[j][z];
												float x1=ML_x[ch2][z][offt2];
												float y1=ML_y[ch2][z][offt2];
												double Seperation2=ML_separation[ch2][z][offt2];
												double theta1=ML_theta[ch2][z][offt2];
												if(arrow_on[1])
												{
													float dx1=(float)(Seperation2*Math.cos(theta1))/lattice*vector_zoom;
													float dy1=(float)(Seperation2*Math.sin(theta1))/lattice*vector_zoom;
													float xT1=x1/lattice;float Ty1=y1/lattice;
													float xTb=xT1+dx1;float Tyb=Ty1+dy1;
													IJ.selectWindow(at_id[1]);IJ.setSlice(z+1);IJ.run("Overlay Options...", "stroke=yellow width=1 set");
													drawArrow(xT1, Ty1, xTb, Tyb, false);
												}

												if(arrow_on[2])
												{
													float dx=(x0-x1)/lattice*vector_zoom;
													float dy=(y0-y1)/lattice*vector_zoom;
													float xTa=x1/lattice;float Tya=y1/lattice;
													float xTb=xTa+dx;float Tyb=Tya+dy;
													IJ.selectWindow(at_id[2]);IJ.setSlice(z+1);IJ.run("Overlay Options...", "stroke=cyan width=1 set");
													drawArrow(xTa, Tya, xTb, Tyb, false);
												}

												float dis = distance_track[j][z];
												// Only distances below catch_radius enter the
												// histogram and the length plot; the plot rows stay
												// at -1 elsewhere, and draw_curve skips those
												// values.
												if(dis<catch_radius)
												{
													int h=(int)Math.floor(dis/catch_bucket+0.5);
													hist0[h]++;
													if(tracks<=tracks_plot_limit)
														length_plot[tracks-1][z]=dis;
												}
												// Direction from the channel-2 spot to the channel-1
												// spot in radians; atan is shifted by pi when the
												// channel-2 spot lies to the right, and equal x
												// values give pi/2.
												double theta2=Math.PI/2.0;
												if(x1!=x0)
												{
													theta2=Math.atan((y0-y1)/(x0-x1));
													if(x1>x0){
														if(theta2>0)    theta2=theta2-Math.PI;
														else            theta2=theta2+Math.PI;
													}
												}
												// Acute difference between the two dimer angles,
												// folded into the range 0 to pi/2, e.g. 170 and 10
												// degrees give 20 degrees.
												double theta3=Math.abs(theta0-theta1);if(theta3>Math.PI/2.0) theta3=Math.PI-theta3;
												if(channels_orig > 2)
												{
													// intensity of the third channel at the pair center
													double xc=(x0+x1)/2.0f;
													// The third channel is sampled around the pair
													// midpoint with its own Gaussian width, within a
													// radius of 2 pixels.
													double yc=(y0+y1)/2.0f;
													double sgm=0.22*lambdas[2]/NA;
													double sgm2 = sgm*sgm;
													int offt3=2+z*channels_orig;
													ImageProcessor oi=OR.getProcessor(offt3+1);
													double [] origin=new double[height*width];
													for(int i=0;i<height*width;i++) origin[i]=oi.getf(i);

													double metricR = sampling(origin, width, height, sgm2, xc/lattice, yc/lattice,2,this.Vinculin_background);
													if(tracks<=tracks_plot_limit) vinculin_plot[tracks-1][z]=(float)metricR;

													// Angles are negated before conversion to degrees,
													// so they are reported in the opposite rotational
													// sense to the image's downward y axis.
													String message4 =""+z*time_step+"\t"+x0+"\t"+y0+"\t"+x1+"\t"+y1+"\t"+distance_track[j][z]
													                                                                    +"\t"+metricR+"\t"+Seperation1+"\t"+Seperation2+"\t"+(-theta0*180/Math.PI)
													                                                                    +"\t"+(-theta1*180/Math.PI)
													                                                                    +"\t"+(theta3*180/Math.PI) +"\t"+(-theta2*180/Math.PI);
													appendLogTextFile(message4); IJ.log(message4);
												}
												else
												{
													String message4 =""+z*time_step+"\t"+x0+"\t"+y0+"\t"+x1+"\t"+y1+"\t"+distance_track[j][z]
													                                                                    +"\t"+Seperation1+"\t"+Seperation2
													                                                                    +"\t"+(-theta0*180/Math.PI)+"\t"+(-theta1*180/Math.PI)
													                                                                    +"\t"+(theta3*180/Math.PI) +"\t"+(-theta2*180/Math.PI);
													appendLogTextFile(message4); IJ.log(message4);
												}

												// The motion arrow runs from this frame's channel-0
												// position to the next frame's, and only when the
												// next frame is also matched.
												if(z < slices_cap -1 && track_valid[j][z+1] && arrow_on[3])
												{
													int offt0=track_index[j][z+1];
													float x2=ML_x[ch][z+1][offt0];
													float y2=ML_y[ch][z+1][offt0];
													float dx2=(x2-x0)/lattice*vector_zoom;
													float dy2=(y2-y0)/lattice*vector_zoom;
													float xTa=x0/lattice;float Tya=y0/lattice;
													float xTb=xTa+dx2;float Tyb=Tya+dy2;
													IJ.selectWindow(at_id[3]);IJ.setSlice(z+1);IJ.run("Overlay Options...", "stroke=cyan width=1 set");
													drawArrow(xTa, Tya, xTb, Tyb, false);
												}
											}
										}
									}
								}
							}
						}
						IJ.log("track length histogram");appendLogTextFile("track length histogram");
						for(int hi=0;hi<max_hist;hi++)
						{
							String message2 ="" +(int)(hi*catch_bucket)+"\t"+hist0[hi];
							appendLogTextFile(message2); IJ.log(message2);
						}
						try{
							if(origin_image_id > 0)
							{
								IJ.selectWindow(origin_image_id);
							}
							// The binary block holds the number of start points followed by their
							// x,y pixel coordinates as floats; when there are points they are also
							// saved as a selection next to the output file.
							FloatPolygon polyXY= valid_track==null ? new FloatPolygon() : valid_track.getFloatPolygon();
							int number_of_points= polyXY.npoints;
							if(number_of_points >0 )
							{
								original.deleteRoi();
								original.setRoi(valid_track, true);
								IJ.saveAs(original, "Selection", output_file_name+".roi");
							}
							float [] xpoints = polyXY.xpoints;
							float [] ypoints = polyXY.ypoints;

							dos.writeInt(number_of_points);
							for(int i2=0;i2<number_of_points;i2++)
							{
								dos.writeFloat(xpoints[i2]);dos.writeFloat(ypoints[i2]);
							}
						}
						catch(Exception e){
							IJ.log(e.toString());
						}

						// The per-length track records follow the start points in the same binary
						// stream.
						save_Pair_Coordinates(hist1, track_valid, track_index, track_index2, MotileCount,ch,ch2);
					}
				}
			}
		}

		// At most tracks_plot_limit tracks are plotted, matching the rows filled in length_plot
		// and vinculin_plot.
		int plotted_tracks=Math.min(tracks, tracks_plot_limit);
		if(plotted_tracks>0) TracksPlotting(length_plot, vinculin_plot, plotted_tracks, slices_cap);
		try{
			dos.close();
			IJ.log("saving the pair coordinates done:\r\n"+output_file_name);
		}
		catch(Exception e){
			IJ.log(e.toString());
		}

		closeLogTextFile();
		IJ.register(sm_localization.class);
	}

	/**
	 * Writes one block per track length from slices_cap down to track_len: the length, the record
	 * count, then for each matched frame the frame index and x, y, separation and theta for
	 * channel 0 and then channel 1. The step-bleaching filter is not applied here.
	 */
	void save_Pair_Coordinates(int[] lengths,boolean[][] track_valid,
			int[][] track_index, int[][] track_index2, int MotileCount,int channel_ch,int channel_ch2)
	{
		int [] hist1=new int [slices_cap+1];
		for(int len=slices_cap; len>=track_len ; len--) // track length test
		{
			// Counts the matched frames of all tracks with this length, e.g. three tracks of
			// length 8 give 24 records, so a reader knows the block size.
			hist1[len]=0;
			for(int j=0 ; j<MotileCount ; j++)
				if(lengths[j] == len)
					for(int z=0; z<slices_cap ; z++)
						if(track_valid[j][z]) hist1[len]++;
		}
		try{
			for(int len=slices_cap; len>=track_len ; len--) // track length test
			{
				if(hist1[len]>0){
					dos.writeInt(len);
					dos.writeInt(hist1[len]);
					for(int j=0 ; j<MotileCount ; j++)
					{
						if(lengths[j] == len)
						{
							for(int z=0; z<slices_cap ; z++)
								if(track_valid[j][z])
								{
									dos.writeInt(z);
									int offt=track_index[j][z];
									float y=ML_y[channel_ch][z][offt];
									float x=ML_x[channel_ch][z][offt];
									float dist=ML_separation[channel_ch][z][offt];
									float theta=ML_theta[channel_ch][z][offt];
									dos.writeFloat(x);
									dos.writeFloat(y);
									dos.writeFloat(dist);
									dos.writeFloat(theta);
									int index=track_index2[j][z];
									float x2=ML_x[channel_ch2][z][index];
									float y2=ML_y[channel_ch2][z][index];
									float dist2=ML_separation[channel_ch2][z][index];
									float theta2=ML_theta[channel_ch2][z][index];
									dos.writeFloat(x2);
									dos.writeFloat(y2);
									dos.writeFloat(dist2);
									dos.writeFloat(theta2);
								}
						}
					}
				}
			}
		}
		catch(Exception e){
			IJ.log(e.toString());
		}
	}

	/**
	 * Cosine similarity of two equal-length vectors: proportional vectors score 1, e.g. {2,1,2,1}
	 * against {4,2,4,2}. An all-zero vector gives NaN, which never beats the current score in the
	 * tracking loop.
	 */
	double getSimilarity(float [] A, float[] B)
	{
		double sim=0.0;
		int len=A.length;
		double up=0.0;
		double down1=0.0;
		double down2=0.0;
		for(int i=0;i<len;i++)
		{
			up=up+A[i]*B[i];
			down1=down1+A[i]*A[i];
			down2=down2+B[i]*B[i];
		}

		sim=up/(Math.sqrt(down1*down2));

		return sim;
	}

	/**
	 * Smallest pixel value within a disc of radius r pixels around the rounded position; bg is
	 * returned when no pixel of the disc lies inside the image.
	 */
	double getBackground(double [] p, int w, int h, double x, double y, int r, double bg)
	{
		double bg2=-1.0;
		int fx=(int)Math.floor(x+0.5);
		int fy=(int)Math.floor(y+0.5);
		double radius2=r*r;
		double dy, dx;
		for(int di=-r;di<=r;di++)
		{
			int i=fx+di;dx = x-i;
			for(int dj=-r;dj<=r;dj++)
			{
				int j=fy+dj;dy = y-j;
				if( i >=0 && i < w && j>=0 && j < h && (dx*dx+dy*dy) <= radius2 )
				{
					double tmp=p[j*w+i];
					if(bg2<0.0)
						bg2=tmp;
					else
					{
						if(bg2 > tmp) bg2 = tmp;
					}
				}
			}
		}
		if(bg2 <0) bg2= bg;
		return bg2;
	}

	/**
	 * Gaussian-weighted mean of pixel minus bg within r pixels of the position; para converts
	 * squared pixel distance into the exponent, e.g. sigma near 110.8 nm and lattice 100 give
	 * about 0.407.
	 */
	double sampling(double [] p, int w, int h, double sigma2, double x, double y, int r,double bg)
	{
		double z=0.0;
		double sum=0.0;
		int fx=(int)Math.floor(x+0.5);
		int fy=(int)Math.floor(y+0.5);
		double para = lattice*lattice/sigma2/2;
		double radius2=r*r;
		for(int di=-r;di<=r;di++)
		{
			int i=fx+di; double dx=x-i;
			for(int dj=-r;dj<=r;dj++)
			{
				int j=fy+dj; double dy=y-j;
				if( i >=0 && i < w && j>=0 && j < h )
				{
					double r2=dx*dx+dy*dy;
					if( r2 <= radius2 )
					{
						double sample=Math.exp(-r2*para);
						sum=sum+sample;
						z=z+sample*(p[j*w+i]-bg);
					}
				}
			}
		}
		double result=0.0;
		// With no pixel inside the image the weight sum is zero and the result is 0.
		if(sum>0.00000001) result=z/sum;
		return result;
	}

	/**
	 * Removes channel-0 spots that have another channel-0 spot within collision_radius, together
	 * with their channel-1 partners. mask0 is set only where crossValidate found a pair, so
	 * paired_index is defined for every entry that is read.
	 */
	int collisionCheck(boolean [] mask0, boolean [] mask1, int [] paired_index, boolean[] omega_flag,
			int width, int height)
	{
		int collisions=0;
		for(int y = k_y_low; y < k_y_high; y++)
			for(int x = k_x_low; x < k_x_high; x++)
			{
				int r0 = x+ y*width;
				if( mask0[r0] )
				{
					for(int i=0;i<col_pixels;i++)
					{
						int x1 = x + colx[i]; int y1=y + coly [i];
						int r1 = x1 + y1*width;
						if( (x1>=0 && x1 < width && y1 >=0 && y1 < height) )
							if(mask0[r1])
							{
								// Both crowded spots are dropped, e.g. two spots 300 nm apart
								// count 2 collisions when the first is visited, and the second is
								// then skipped because its flag is already cleared.
								mask0[r1]=false; omega_flag[r1]=false; mask1[paired_index[r1]]=false;
								mask0[r0] = false;
								collisions++;
							}
					}
					if( !mask0[r0])
					{
						collisions++;
						omega_flag[r0]=false; mask1[paired_index[r0]]=false;
					}
				}
			}
		return collisions;
	}

	void crossValidate(boolean [] mask0, boolean [] mask1,
			float [] x0, float [] y0, float[] x1, float[] y1,
			float[] omega_1, int[] paired_index, boolean[] omega_flag,
			int width, int height)
	{
		// mutual nearest neighbours between the two channels
		float limit_radius2=98.0f*lattice*lattice;
		// The search starts from a bound above any catch offset (98 squared pixels) and then
		// accepts a neighbour only within catch_radius.
		int len = width*height;
		float [] omega_0_2 = new float[len];
		int []index_0_2= new int[len];
		boolean [] flag_0_2 = new boolean [len];
		float [] omega_1_2 = new float[len];
		int []index_1_2= new int[len];
		boolean [] flag_1_2 = new boolean [len];

		boolean[] left0=new boolean[len];
		boolean[] left1=new boolean[len];
		for(int i=0;i<len;i++)
		{
			// All outputs are reset, so a spot without a partner ends with distance -1, index -1
			// and flag false.
			omega_1[i]=-1.0f; paired_index[i] = -1; omega_flag[i]=false;
			left0[i]=mask0[i];left1[i]=mask1[i];
		}
		boolean finished=false;
		int count_times=0;
		do{
			count_times++;
			// Each round, every unmatched channel-0 spot finds its nearest unmatched channel-1
			// spot among the catch offsets, and every channel-1 spot does the same in the other
			// direction.
			for(int y = k_y_low; y < k_y_high; y++)
				for(int x = k_x_low; x < k_x_high; x++)
				{
					int l=x+y*width;
					flag_0_2[l] = false;
					if(left0[l])
					{
						float limit = limit_radius2;
						int index=0;
						for(int i=0;i<catch_pixels;i++)
						{
							int x2=x+catchx[i]; int y2=y+catchy[i];
							int l2=x2+y2*width;
							if( x2 >=0 && x2 < width && y2 >= 0 && y2 < height && left1[l2])
							{
								float xr=x0[l]-x1[l2];
								float yr=y0[l]-y1[l2];
								float r2=(xr*xr)+(yr*yr);
								if(r2 < limit)
								{
									limit=r2;
									index=l2;
								}
							}
						}
						if(limit <= catch_radius*catch_radius)
						{
							omega_0_2[l]=(float)Math.sqrt(limit);
							index_0_2[l] = index;
							flag_0_2[l] = true;
						}
					}
					flag_1_2[l]=false;
					if(left1[l])
					{
						float limit = limit_radius2;
						int index=0;
						for(int i=0;i<catch_pixels;i++)
						{
							int x2=x+catchx[i]; int y2=y+catchy[i];
							int l2=x2+y2*width;
							if( x2 >=0 && x2 < width && y2 >= 0 && y2 < height && left0[l2])
							{
								float xr=x1[l]-x0[l2];
								float yr=y1[l]-y0[l2];
								float r2=(xr*xr)+(yr*yr);
								if(r2 < limit)
								{
									limit=r2;
									index=l2;
								}
							}
						}
						if(limit <= catch_radius*catch_radius)
						{
							omega_1_2[l] = (float)Math.sqrt(limit);
							index_1_2[l] = index;
							flag_1_2[l] = true;
						}
					}
				}
			boolean left=false;
			for(int y=k_y_low; y< k_y_high;y++)
				for(int x=k_x_low; x< k_x_high;x++)
				{
					int index=x+y*width;
					// Only mutual nearest neighbours are locked in and removed from the pool;
					// rounds repeat until one adds no pair, so a spot that lost its nearest
					// partner can pair with its next choice in a later round.
					if(flag_0_2[index])
					{
						int index2=index_0_2[index];
						if(flag_1_2[index2] && index==index_1_2[index2])
						{
							omega_1[index]=omega_0_2[index];
							paired_index[index]=index2;
							omega_flag[index]=true;
							left0[index]=false;
							left1[index2]=false;
							left=true;
						}
					}
				}

			finished = (!left);
		}while(!finished);

		// The input masks are rewritten to hold only paired spots, with the channel-1 mask marked
		// at each partner index.
		for(int i=0 ; i<width*height;i++)
		{
			mask0[i]=false;mask1[i]=false;
		}
		for(int i=0 ; i<width*height;i++)
			if(omega_flag[i])
			{
				mask0[i]=true;
				mask1[paired_index[i]]=true;
			}
	}

	/**
	 * Distance between the points (p[2],p[3]) and (p[4],p[5]).
	 */
	double getSeperation(double [] p)
	{
		double z=0.0;
		double dx=(p[2]-p[4]);
		double dy=(p[3]-p[5]);
		z=Math.sqrt(dx*dx+dy*dy);
		return z;
	}

	/**
	 * Maps an angle in degrees above 90 to the opposite direction, e.g. 120 becomes -60.
	 */
	double getDirection(double theta)
	{
		double z=theta;
		if(theta > 90.00) z= theta-180.0;
		return z;
	}

	/**
	 * Draws a 3-pixel-wide arrow into the given processor: a dot at the start, the shaft, and two
	 * 5-pixel head strokes at 45 degrees on each side of the reversed direction, then labels the
	 * start divided by arrow_width.
	 */
	void drawArrow(float x1, float y1, float x2, float y2, ImageProcessor ip, int arrow_width, int pixel_value)
	{
		ip.setColor(new Color(pixel_value,pixel_value,pixel_value));
		ip.setLineWidth(3);// set line thickness
		int x1i = (int)Math.floor(x1); int x2i = (int)Math.floor(x2);
		int y1i = (int)Math.floor(y1); int y2i = (int)Math.floor(y2);
		ip.fillOval(x1i, y1i, 3, 3);
		ip.drawLine(x1i, y1i, x2i, y2i);
		float dx = x2-x1; float dy = y2-y1;
		float arrow_length = (float)Math.sqrt(dx*dx+dy*dy);
		if(arrow_length>1.0f)
		{
			int wlen=5;
			float ux=dx/arrow_length; float uy=dy/arrow_length;
			ip.drawLine( (int)(x2i-wlen*(ux+uy)), (int)(y2i+wlen*(ux-uy)), x2i, y2i);
			ip.drawLine( (int)(x2i+wlen*(uy-ux)), (int)(y2i-wlen*(ux+uy)), x2i, y2i);
		}
		ip.setColor(new Color(0,127,255));
		ip.drawString("("+x1i/arrow_width+","+y1i/arrow_width+")", x1i+3, y1i);
	}

	/**
	 * Draws on the current image through ImageJ commands: the arrow tool for vectors longer than 1
	 * pixel, otherwise a 3-pixel oval. Each shape is added to the overlay, and the empty rectangle
	 * at the end drops the selection so the next call starts clean.
	 */
	void drawArrow(float x1, float y1, float x2, float y2, boolean addroi){
		int x1i = (int)Math.floor(x1); int x2i = (int)Math.floor(x2);
		int y1i = (int)Math.floor(y1); int y2i = (int)Math.floor(y2);
		float dx = x2-x1; float dy = y2-y1;
		float arrow_length = (float)Math.sqrt(dx*dx+dy*dy);
		if(arrow_length>1.0f)
		{
			IJ.runMacro("call(\"fiji.util.ArrowTool.select\", \"THICK\", "+x1+", "+y1+", "+x2+", "+y2+", 1.0, 5.0)");
			IJ.run("Add Selection...");
		} else {
			IJ.setTool("oval");
			IJ.makeOval(x1i,y1i,3,3);
			IJ.run("Add Selection...");
		}

		if(addroi)
		{
			String cmd = "("+x1i+","+y1i+")";
			IJ.runMacro("makeText(\""+cmd+"\", "+(x1i+3)+", "+y1i+")");
			IJ.setForegroundColor(255, 255, 255);
			IJ.run("Add Selection...");
		}
		IJ.makeRectangle(0,0,0,0);
	}

	/**
	 * ln(pi)/2, the constant term used by logfactoral.
	 */
	final double logpi2=Math.log(Math.PI)/2.0;

	/**
	 * approximation of the logarithm of the factorial
	 * @param n the input of the approximate factorial
	 * @return the logarithm of the approximate factorial
	 */
	double logfactoral(float n)
	{
		// Ramanujan's approximation of ln(n!); n must be positive, because log(0) makes the result
		// undefined.
		return n*Math.log(n)-n+Math.log(n*(1+4*n*(1+2*n)))/6.0+logpi2;
	}

	private int getThreshold(ImageProcessor ip)
	{
		// The threshold is set on a copy, so the caller's processor keeps its own threshold
		// settings.
		ImageProcessor ip2=ip.duplicate();
		ip2.setAutoThreshold("Percentile dark");
		return ip2.getAutoThreshold();
	}

	/**
	 * Raw moment sum of i^order1 * j^order2 * pixel over the square window of the given radius,
	 * skipping pixels outside the image.
	 */
	private double moment_raw(double [] p0,int w, int h, int order1, int order2, int x,int y,int radius)
	{
		double m=0.0;
		int xs=x-radius; int xe=x+radius+1; int ys=y-radius; int ye=y+radius+1;
		for(int j=ys;j<ye;j++)
			for(int i=xs;i<xe;i++)
			{
				if(j >= 0 && j < h && i >=0 && i < w )
				{
					m=m+Math.pow(i,order1)*Math.pow(j,order2)*p0[i+j*w];
				}
			}
		return m;
	}

	/**
	 * Same as moment_raw but with coordinates taken relative to (xc, yc), giving central moments.
	 */
	private double moment_center(double [] p0,int w, int h,int order1, int order2, int x,int y, double xc, double yc,int radius)
	{
		double m=0.0;
		int xs=x-radius; int xe=x+radius+1; int ys=y-radius; int ye=y+radius+1;
		for(int j=ys;j<ye;j++)
			for(int i=xs;i<xe;i++)
			{
				if(j >= 0 && j < h && i >=0 && i < w )
				{
					double x2=i;double y2=j;
					x2=x2-xc;y2=y2-yc;
					m=m+Math.pow(x2,order1)*Math.pow(y2,order2)*p0[i+j*w];
				}
			}
		return m;
	}

	/**
	 * Returns {m00, m10, m01} over the window in window-array coordinates; m10/m00 and m01/m00
	 * give the intensity centroid.
	 */
	private double [] get_moment_raw(double [] p0,int w, int h, int x, int y, int radius)
	{
		double m00=0,m10=0,m01=0;
		int xs=x-radius; int xe=x+radius+1; int ys=y-radius; int ye=y+radius+1;
		for(int j=ys;j<ye;j++)
			for(int i=xs;i<xe;i++)
			{
				if(j >= 0 && j < h && i >=0 && i < w )
				{
					double x1=i;double y1=j;
					int index=i+j*w;
					m00=m00+Math.pow(x1,0)*Math.pow(y1,0)*p0[index];
					m10=m10+Math.pow(x1,1)*Math.pow(y1,0)*p0[index];
					m01=m01+Math.pow(x1,0)*Math.pow(y1,1)*p0[index];
				}
			}
		return new double [] {m00,m10,m01};
	}

	/**
	 * Returns the unnormalized second central moments {m20, m02, m11} around (xc, yc).
	 */
	private double [] get_moment_center(double [] p0,int w, int h, int x,int y, double xc, double yc,int radius)
	{
		double m20=0.0,m02=0.0,m11=0.0;
		int xs=x-radius; int xe=x+radius+1; int ys=y-radius; int ye=y+radius+1;
		for(int j=ys;j<ye;j++)
			for(int i=xs;i<xe;i++)
			{
				if(j >= 0 && j < h && i >=0 && i < w )
				{
					double x2=i;double y2=j;
					x2=x2-xc;y2=y2-yc;
					m02=m02+Math.pow(x2,0)*Math.pow(y2,2)*p0[i+j*w];
					m20=m20+Math.pow(x2,2)*Math.pow(y2,0)*p0[i+j*w];
					m11=m11+Math.pow(x2,1)*Math.pow(y2,1)*p0[i+j*w];
				}
			}
		return new double [] {m20,m02,m11};
	}

	/**
	 * Copies the window centred on (x0,y0) into win and returns its minimum; pixels outside the
	 * image leave their win entries unchanged.
	 */
	private double loadWindow( short [] p, int w, int h, int x0, int y0, int kwh, double [] win)
	{
		int win_size=2*kwh+1;
		double bg=p[x0+y0*w];
		for(int y=-kwh;y<=kwh;y++)
		{
			for(int x=-kwh;x<=kwh;x++)
			{
				int win_x=x+kwh;int win_y=y+kwh;
				int x1=x+x0;int y1=y+y0;
				if(x1 >= 0 && x1 < w && y1 >=0 && y1 < h )
				{
					double points=p[x1+y1*w];
					win[win_x+win_y*win_size]=points;
					if(points < bg) bg=points;
				}
			}
		}
		return bg;
	}

	private double loadWindow( double [] p, int w, int h, int x0, int y0, int kwh, double [] win)
	{
		int win_size=2*kwh+1;
		double bg=p[x0+y0*w];
		for(int y=-kwh;y<=kwh;y++)
		{
			for(int x=-kwh;x<=kwh;x++)
			{
				int win_x=x+kwh;int win_y=y+kwh;
				int x1=x+x0;int y1=y+y0;
				if(x1 >= 0 && x1 < w && y1 >=0 && y1 < h )
				{
					double points=p[x1+y1*w];
					win[win_x+win_y*win_size]=points;
					if(points < bg) bg=points;
				}
			}
		}
		return bg;
	}

	/**
	 * Returns the centroid offset from the window centre in nm, a dimer length and an orientation.
	 * With variances u20 = 2 and u02 = 1 and u11 = 0, temp0 = -1 and temp1 = 1, so theta = 0 and
	 * the length is 2*sqrt(1) = 2 pixels, i.e. 200 nm at lattice 100.
	 */
	public double [] metric(double []win, int w, int h, int xc, int yc,int radius){
		double [] moment= get_moment_raw(win, w, h, xc, yc,radius);
		double m00 = moment[0]; double m10=moment[1]; double m01=moment[2];
		double xc2 = m10/m00; double yc2 = m01/m00;
		double [] moment2= get_moment_center(win, w, h, xc, yc,xc2,yc2,radius);
		double u20 = moment2[0]/m00; double u02 = moment2[1]/m00; double u11 = moment2[2]/m00;

		double theta=Math.PI/2.0;
		double temp0=u02-u20;
		double temp1=Math.sqrt(4.0*u11*u11+temp0*temp0);

		// With no covariance, theta stays pi/2 unless the x spread exceeds the y spread; equal
		// spreads give length 0 and theta pi/2.
		if( Math.abs(u11) > 0.00000001 )
			theta=Math.atan(((temp0+temp1)/(u11))/2.0);
		else
		{
			if(temp0<0) theta=0.0;
		}
		double l2=Math.sqrt(temp1)*2.0;
		return new double [] {(xc2-xc)*lattice, (yc2-yc)*lattice, l2*lattice, theta};
	}

	/**
	 * Intensity centroid offset from the window centre, scaled to nm; a zero-sum window yields
	 * NaN.
	 */
	public double [] metric_centroid(double []win, int w, int h, int xc, int yc,int radius){
		double [] moment= get_moment_raw(win, w, h, xc, yc,radius);
		double m00 = moment[0]; double m10=moment[1]; double m01=moment[2];
		return new double [] {(m10/m00-xc)*lattice, (m01/m00-yc)*lattice};
	}

	/**
	 * Extends metric with third-order central moments: the centre is moved by u12/(2*u11) and
	 * u03/(2*u11), and the length grows by that shift.
	 */
	public double [] metric_unbalence(double []win, int w, int h, int xc, int yc,int radius){
		double [] moment= get_moment_raw(win, w, h, xc, yc,radius);
		double m00 = moment[0]; double m10=moment[1]; double m01=moment[2];
		double xc2 = m10/m00; double yc2 = m01/m00;
		double [] moment2= get_moment_center(win, w, h, xc, yc, xc2, yc2, radius);
		double u20 = moment2[0]/m00; double u02 = moment2[1]/m00; double u11 = moment2[2]/m00;
		double u30 = moment_center(win, w, h, 3, 0, xc, yc, xc2, yc2, radius)/m00; double u21 = moment_center(win, w, h, 2, 1, xc, yc, xc2, yc2, radius)/m00;
		double u12 = moment_center(win, w, h, 1, 2, xc, yc, xc2, yc2, radius)/m00; double u03 = moment_center(win, w, h, 0, 3, xc, yc, xc2, yc2, radius)/m00;

		double theta=Math.PI/2.0;
		double temp0=u02-u20;
		double temp1=Math.sqrt(4.0*u11*u11+temp0*temp0);

		if( Math.abs(u11) > 0.00000001 )
			theta=Math.atan(((temp0+temp1)/u11)/2.0);
		else
		{
			if(temp0<0) theta=0.0;
		}

		double xs1=u12/u11/2.0; double ys1=u03/u11/2.0;
		double xc_out=xc2+xs1; double yc_out=yc2+ys1;
		double l2=Math.sqrt(temp1+(xs1*xs1+ys1*ys1))*2.0;
		return new double [] {(xc_out-xc)*lattice, (yc_out-yc)*lattice, l2*lattice, theta};
	}

	/**
	 * Marks a pixel when its amplitude reaches the channel threshold and its core value is at
	 * least every 8-neighbour value; plateaus mark several neighbouring pixels, which
	 * reduce_maxima later merges. The one-pixel margin keeps neighbour reads inside the image.
	 */
	void local_maxima(boolean [] mask, FloatProcessor amp, FloatProcessor core, int ch)
	{
		int ys=1; if(lowy > 1) ys=lowy;
		int ye=height-1; if(highy < ye) ye=highy;
		int xs=1; if(lowx > 1) xs=lowx;
		int xe=width-1; if(highx < xe) xe=highx;
		for(int i=0;i<width*height;i++) mask[i]=false;
		for(int y=ys;y<ye;y++)
			for(int x=xs;x<xe;x++)
			{
				float v=core.getf(x,y);
				if(amp.getf(x,y) >= int_threshold[ch]
						&& v >= core.getf(x+1,y) && v >= core.getf(x+1,y+1) && v >= core.getf(x,y+1)
						&& v >= core.getf(x-1,y+1) && v >= core.getf(x-1,y) && v >= core.getf(x-1,y-1)
						&& v >= core.getf(x,y-1) && v >= core.getf(x+1,y-1))
					mask[x+width*y]=true;
				else
					mask[x+width*y]=false;
			}
	}

	/**
	 * Target range for the number of merged maxima that line_search_threshold aims at.
	 */
	int max_maxima = 1000;
	int min_maxima = 500;
	boolean [] search_first = {true, true, true, true};
	/**
	 * Accumulators shared by eat and reduce_maxima; reduce_maxima resets them before each group.
	 */
	int sumx, sumy, sumcount;

	/**
	 * Runs local_maxima and reduce_maxima with the current threshold and counts the merged maxima.
	 */
	int getNumMaxima(boolean [] mask, boolean [] mask_reduced, int len, FloatProcessor amp, FloatProcessor core, int ch)
	{
		int count=0;
		local_maxima(mask, amp, core, ch);
		reduce_maxima(mask, mask_reduced);
		for(int i=0;i<len;i++) if(mask_reduced[i]) count++;
		return count;
	}

	// search the amplitude threshold giving between min_maxima and max_maxima maxima, or 0 where none gives min_maxima
	void line_search_threshold(FloatProcessor amp, FloatProcessor core, int ch)
	{
		// Starts at 400. Too few maxima halve the threshold until the count fits or becomes too
		// many; too many double it until too few. The last two thresholds then bracket a
		// bisection, e.g. 400 gives 300 maxima and 200 gives 1200, so the next try is 300.
		if(!search_first[ch]) return;
		search_first[ch]=false;
		boolean found=false;
		int len=width*height;
		boolean [] mask=new boolean[width*height];
		boolean [] mask_reduced=new boolean[width*height];
		int_threshold[ch]=400.0f;
		float too_few=400.0f;  // threshold giving too few maxima
		float too_many=400.0f; // threshold giving too many maxima
		int num=getNumMaxima(mask, mask_reduced, len, amp, core, ch);
		if(num >= min_maxima && num <= max_maxima) found=true;
		else if(num < min_maxima)
		{
			int_threshold[ch]=too_many/2.0f;
			while(!found)
			{
				int num1=getNumMaxima(mask, mask_reduced, len, amp, core, ch);
				if(num1 >= min_maxima && num1 <= max_maxima) { found=true; continue; }
				// Repeated halving eventually underflows the float to zero, which ends the search
				// at threshold 0.
				if(num1 < min_maxima) { if(int_threshold[ch] == 0.0f) found=true; else int_threshold[ch]/=2.0f; continue; }
				if(num1 > max_maxima) { too_many=int_threshold[ch]; break; }
			}
		}
		else if(num > max_maxima)
		{
			int_threshold[ch]=too_few*2.0f;
			while(!found)
			{
				int num1=getNumMaxima(mask, mask_reduced, len, amp, core, ch);
				if(num1 >= min_maxima && num1 <= max_maxima) { found=true; continue; }
				if(num1 < min_maxima) { too_few=int_threshold[ch]; break; }
				if(num1 > max_maxima) int_threshold[ch]*=2.0f;
			}
		}
		while(!found)
		{
			float mid=(too_few+too_many)/2.0f;
			int_threshold[ch]=mid;
			int num1=getNumMaxima(mask, mask_reduced, len, amp, core, ch);
			if(num1 >= min_maxima && num1 <= max_maxima) { found=true; continue; }
			if(num1 < min_maxima) { too_few=mid; continue; }
			if(num1 > max_maxima) too_many=mid;
		}
		String s="auto search ch="+ch+" threshold="+int_threshold[ch]+"\n";
		appendLogTextFile(s);
		IJ.log(s);
	}

	// flood fill of a connected group of maxima, accumulating its center
	void eat(int x, int y, boolean [] mask)
	{
		// Recursive 4-connected flood fill: every visited pixel is cleared and its coordinates are
		// added to the group sums.
		mask[x+width*y]=false;
		sumx+=x; sumy+=y; sumcount++;
		if(x < width-1 && mask[x+1+width*y]) eat(x+1, y, mask);
		if(y < height-1 && mask[x+width*(y+1)]) eat(x, y+1, mask);
		if(x > 0 && mask[x-1+width*y]) eat(x-1, y, mask);
		if(y > 0 && mask[x+width*(y-1)]) eat(x, y-1, mask);
	}

	void reduce_maxima(boolean [] mask, boolean [] mask_reduced)
	{
		// Each 4-connected group is replaced by one pixel at its rounded mean, e.g. (10,5) and
		// (11,5) give ((21+1)/2, (10+1)/2) = (11,5); a centre set later in scan order is then seen
		// as a single-pixel group and kept.
		for(int i=0;i<width*height;i++) mask_reduced[i]=mask[i];
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++)
				if(mask_reduced[x+width*y])
				{
					sumx=0; sumy=0; sumcount=0;
					eat(x, y, mask_reduced);
					if(sumcount > 1)
					{
						int xc=(sumx+sumcount/2)/sumcount;
						int yc=(sumy+sumcount/2)/sumcount;
						mask_reduced[xc+width*yc]=true;
					}
					else
						mask_reduced[x+width*y]=true;
				}
	}

	/**
	 * Rectangle-rule integral of cos(x sin t) from 0 to pi with step 0.05, divided by pi, which
	 * approximates the Bessel function J0(x).
	 */
	private float Bessel0(float x)
	{
		double step=0.05;
		double sum=0.0;
		for(double t=0.0;t<=Math.PI;t+=step)
			sum+=Math.cos(-x*Math.sin(t));
		return (float)(sum*step/Math.PI);
	}

	/**
	 * Power series of 2*J1(x)/x in q = x^2/4, with terms (-1)^k q^k/(k!(k+1)!), summed two at a
	 * time for 30 terms; airy(0) = 1.
	 */
	public float airy(float x)
	{
		double sum=0.0;
		double num=1.0;
		double den=1.0;
		double q=0.25*x*x;
		for(int i=0;i<30;i+=2)
		{
			double term=num/(den*den*(i+1));
			double den1=den*(i+1);
			double num1=num*q;
			sum+=term-num1/(den1*den1*(i+2));
			den=den1*(i+2);
			num=num1*q;
		}
		return (float)sum;
	}

	private float [] make_ML_PSF_None(float NA, float lambda, float lattice, float xoff, float yoff)
	{
		// scale maps the distance 0.61*lambda/NA to J1root1, e.g. lambda 580 and NA 1.33 give a
		// radius near 266 nm and about 0.0144 per nm.
		float scale=J1root1/(0.61f*lambda/NA);
		float [] psf=new float[kernel_w*kernel_w];
		for(int x=0;x<kernel_w;x++)
			for(int y=0;y<kernel_w;y++)
			{
				float dx=(x-kwh2)*lattice-xoff;
				float dy=(y-kwh2)*lattice-yoff;
				float r=(float)Math.sqrt(dx*dx+dy*dy)*scale;
				// Inside the cutoff the squared airy value gives the Airy intensity; pixels beyond
				// it receive the constant 3.0.
				if(r <= 7.0166f)
				{
					float v=airy(r);
					psf[x+y*kernel_w]=v*v;
				}
				else
					psf[x+y*kernel_w]=3.0f;
			}
		return psf;
	}

	private double [] make_Gaussian_PSF(float NA, float lambda, float lattice, float xoff, float yoff)
	{
		// Unnormalized Gaussian with peak 1 at the offset point, sampled on the 7x7 grid with
		// sigma 0.22*lambda/NA nm.
		double sigma=0.22f*lambda/NA;
		double sigma2=sigma*sigma;
		double [] psf=new double[kernel_w*kernel_w];
		for(int x=0;x<kernel_w;x++)
		{
			double dx=(x-kwh2)*lattice-xoff;
			for(int y=0;y<kernel_w;y++)
			{
				double dy=(y-kwh2)*lattice-yoff;
				psf[y*kernel_w+x]=Math.exp(-(dx*dx+dy*dy)/sigma2/2.0);
			}
		}
		return psf;
	}

	private float [] make_dimeric_ML_PSF_None(float NA, float lambda, float lattice, float theta, float separation, float xoff, float yoff)
	{
		// Two Airy intensities centred half the separation either side of the offset point along
		// theta, e.g. separation 65 nm at theta 0 puts them at -32.5 and +32.5 nm in x.
		float radius=0.61f*lambda/NA;
		float c=(float)Math.cos(theta);
		float s=(float)Math.sin(theta);
		float hx=separation*0.5f*c;
		float hy=separation*0.5f*s;
		float scale=J1root1/radius;
		float [] psf=new float[kernel_w*kernel_w];
		for(int x=0;x<kernel_w;x++)
		{
			float dx=(x-kwh2)*lattice-xoff;
			for(int y=0;y<kernel_w;y++)
			{
				float dy=(y-kwh2)*lattice-yoff;
				float dx1=dx-hx;
				float dy1=dy-hy;
				float r1=scale*(float)Math.sqrt(dx1*dx1+dy1*dy1);
				float dx2=dx+hx;
				float dy2=dy+hy;
				float r2=scale*(float)Math.sqrt(dx2*dx2+dy2*dy2);
				boolean inside=false;
				float v1;
				if(r1 <= 7.0166f) { v1=airy(r1); inside=true; }
				else v1=0.0f;
				float v2;
				if(r2 <= 7.0166f) { v2=airy(r2); inside=true; }
				else v2=0.0f;
				if(inside)
					psf[x+y*kernel_w]=v1*v1+v2*v2;
				else
					psf[x+y*kernel_w]=3.0f;
			}
		}
		return psf;
	}

	// least squares error of data ~ a*model+b with a,b >= 0
	private double MinimumError(float [] data, float [] model, int n)
	{
		// Least-squares fit of data to a*model+b, returning the squared error; when a or b comes
		// out negative, the better of a fit with only b and a fit with only a (each clamped to
		// non-negative) is used.
		double sum_m=0.0, sum_mm=0.0, sum_md=0.0, sum_d=0.0, sum_dd=0.0;
		for(int i=0;i<n;i++)
		{
			double d=data[i];
			double m=model[i];
			sum_m+=m;
			sum_mm+=m*m;
			sum_d+=d;
			sum_dd+=d*d;
			sum_md+=m*d;
		}
		double a=(sum_md-sum_d*sum_m/n)*(1.0/(sum_mm-sum_m*sum_m/n));
		double b=(sum_d-a*sum_m)/n;
		double err;
		if(!(a < 0.0) && !(b < 0.0))
		{
			err=a*a*sum_mm+n*b*b+sum_dd+2.0*a*b*sum_m-2.0*a*sum_md-2.0*b*sum_d;
		}
		else
		{
			double b0=sum_d/n;
			if(b0 < 0.0) b0=0.0;
			double err_b=n*b0*b0+sum_dd-2.0*b0*sum_d;
			double a0=sum_md/sum_mm;
			if(a0 < 0.0) a0=0.0;
			double err_a=a0*a0*sum_mm+sum_dd-2.0*a0*sum_md;
			if(err_b < err_a)
				err=err_b;
			else
				err=err_a;
		}
		return err;
	}

	/**
	 * Fitting helpers for one spot. estimate_gaussian_fit calls projected_gradient_gaussian_fit,
	 * which uses the objective variants, the box constraints and a BFGS inverse-hessian update; as
	 * an inner class it reads the outer lattice and debug fields.
	 */
	public class Estmator{

		/**
		 * Cofactor expansion along the first row; pow(-1, j+2) gives the alternating sign, and n
		 * below 1 returns 0.
		 */
		double Determinant(double [][] matrix, int n)
		{
			double result=0.0;
			if(n>=1)
			{
				if(n==1) result=matrix[0][0];
				else if(n==2) result=matrix[0][0]*matrix[1][1]-matrix[1][0]*matrix[0][1];
				else
				{
					result=0.0;
					for(int j=0;j<n;j++)
					{
						double[][] matrix2=new double[n-1][n-1];
						for(int i=1;i<n;i++)
						{
							int j2=0;
							for(int k=0;k<n;k++)     {
								if( k!=j)
									matrix2[i-1][j2++]=matrix[i][k];
							}
						}
						result=result+Math.pow( -1.0,j+2.0)*matrix[0][j]*(Determinant(matrix2,n-1));
					}
				}
			}
			return result;
		}

		/**
		 * output[l][k] receives the signed minor of element (l,k), that is, the cofactor matrix;
		 * InverseMatrix transposes it into the adjugate.
		 */
		void CoFactor(double[][] matrix, int n, double[][] output){
			double[][] matrix2=new double[n-1][n-1];
			for(int k=0;k<n;k++)
			{
				for(int l=0;l<n;l++)
				{
					int i2=0;
					for(int i=0;i<n;i++)
						if(i!=l)
						{
							int j2=0;
							for(int j=0;j<n;j++)     {
								if( j!=k)
									matrix2[i2][j2++]=matrix[i][j];
							}
							i2++;
						}
					double dm=Determinant(matrix2,n-1);
					output[l][k]=Math.pow(-1.0,l+k+2.0)*dm;
				}
			}
		}

		void Transpose(double[][] matrix, int n)
		{
			for(int i=1;i<n;i++)
				for(int j=0;j<i;j++)
				{
					double t=matrix[i][j];
					matrix[i][j]=matrix[j][i];
					matrix[j][i]=t;
				}
		}

		/**
		 * Inverse through the adjugate; the input is copied first, so the caller's matrix is not
		 * modified.
		 */
		void InverseMatrix(double[][] matrix, double[][] output, int n){
			if(n==1){
				output[0][0]=1.0/matrix[0][0];
			}
			else{
				double [][] matrix2=new double[n][n];
				for(int i=0;i<n;i++)
					for(int j=0;j<n;j++)
						matrix2[i][j]=matrix[i][j];
				double det=Determinant(matrix2, n);
				// calculate co factor matrix
				double [][] output2=new double[n][n];
				CoFactor(matrix2, n, output2);
				// matrix transpose
				Transpose(output2,n);
				// adjoint matrix * 1/|det|
				for(int i=0;i<n;i++)
					for(int j=0;j<n;j++)
						output[i][j] = output2[i][j]/det;
			}
		}

		/**
		 * Returns a new transposed matrix, unlike Transpose, which swaps in place.
		 */
		double[][] MatrixTans(double [][] X)
		{
			int ext1=X.length;
			int ext2=X[0].length;
			double[][] ret=new double[ext2][ext1];
			for(int j=0;j<ext2;j++)
				for(int i=0;i<ext1;i++)
					ret[j][i]=X[i][j];
			return ret;
		}

		/**
		 * Returns null when the inner dimensions differ.
		 */
		double[][] MatrixMul(double [][] X, double[][] Y)
		{
			int ext1=X.length;
			int ext12=X[0].length;
			int ext2=Y.length;
			int ext22=Y[0].length;
			if(ext12 != ext2)
			{
				return null;
			}
			double[][] ret=new double[ext1][ext22];
			for(int i=0;i<ext1;i++)
				for(int j=0;j<ext22;j++)
				{
					ret[i][j]=0.0;
					for(int k=0;k<ext12;k++)
						ret[i][j]=ret[i][j]+X[i][k]*Y[k][j];
				}
			return ret;
		}

		/**
		 * Elementwise difference sized by X.
		 */
		double[][] MatrixSub(double [][] X, double[][] Y)
		{
			int ext1=X.length;
			int ext12=X[0].length;
			int ext2=Y.length;
			if(ext12 != Y[0].length && ext1 != ext2)
			{
				return null;
			}
			double[][] ret=new double[ext1][ext12];
			for(int i=0;i<ext1;i++)
				for(int j=0;j<ext12;j++)
				{
					ret[i][j]=X[i][j]-Y[i][j];
				}
			return ret;
		}

		double[][] MatrixAdd(double [][] X, double[][] Y)
		{
			int ext1=X.length;
			int ext12=X[0].length;
			int ext2=Y.length;
			if(ext12 != Y[0].length && ext1 != ext2)
			{
				return null;
			}
			double[][] ret=new double[ext1][ext12];
			for(int i=0;i<ext1;i++)
				for(int j=0;j<ext12;j++)
				{
					ret[i][j]=X[i][j]+Y[i][j];
				}
			return ret;
		}

		double[] MatrixMul(double [][] X, double[] Y)
		{
			int ext1=X.length;
			int ext12=X[0].length;
			int ext2=Y.length;
			if( ext12 != ext2)
			{
				return null;
			}
			double [] ret=new double[ext1];
			for(int i=0;i<ext1;i++)
			{
				ret[i]=0.0;
				for(int k=0;k<ext12;k++)
					ret[i]=ret[i]+X[i][k]*Y[k];
			}
			return ret;
		}

		/**
		 * Computes X transposed times Y without building the transpose; Y must have as many
		 * entries as X has rows.
		 */
		double[] MatrixMulTrans(double [][] X, double[] Y)
		{
			int ext1=X.length;
			int ext12=X[0].length;
			int ext2=Y.length;
			if( ext1 != ext2)
			{
				return null;
			}
			double [] ret=new double[ext12];
			for(int i=0;i<ext12;i++)
			{
				ret[i]=0.0;
				for(int k=0;k<ext1;k++)
					ret[i]=ret[i]+X[k][i]*Y[k];
			}
			return ret;
		}

		double[] VectorAdd(double [] Y, double[] Z)
		{
			int len=Y.length;
			if(len != Z.length)
			{
				return null;
			}
			double [] A=new double[len];
			for(int k=0;k<len;k++)
				A[k]=Y[k]+Z[k];
			return A;
		}

		/**
		 * Dot product; mismatched lengths return 0.
		 */
		double VectorMul(double [] Y, double[] Z)
		{
			int len=Y.length;
			if(len != Z.length)
			{
				return 0.0;
			}
			double A=0.0;
			for(int k=0;k<len;k++)
				A=A+Y[k]*Z[k];
			return A;
		}

		/**
		 * Squared norm of the first len entries.
		 */
		double getAbs(double [] y, int len)
		{
			double v=0.0;
			for(int i=0;i<len;i++)
				v=v+y[i]*y[i];
			return v;
		}

		/**
		 * Largest diagonal entry among the first len rows.
		 */
		double getMax(double [][] y, int len)
		{
			double v=y[0][0];
			for(int i=0;i<len;i++)
				if(v<y[i][i]) v=y[i][i];
			return v;
		}

		double[][] IdentityMatrix(int len)
		{
			double [][] m=new double[len][len];
			for(int y=0; y<len; y++)
				for(int x=0; x<len; x++)
					if(y==x) m[y][x]=1.0;
					else m[y][x]=0.0;
			return m;
		}

		// objective value, gradient and diagonal inverse hessian approximation
		double F_gaussian_fit(double [] p0, int w, int h, int x0, int y0, int kwh, double sgm2,
				double [] m_est, double [] df0, double [][] ddf0,
				boolean useML)
		{
			// Model a*exp(-r^2/(2*sgm2))+b over the (2*kwh+1)^2 window, with the centre in nm
			// relative to pixel (x0,y0). The window is read without bounds checks, so the caller's
			// scan bounds must keep it inside the image.
			for(int i=0;i<4;i++) df0[i]=0.0;
			double fx=0.0;
			double a=m_est[0],b=m_est[1],x_c=m_est[2],y_c=m_est[3];
			double ddf_0=0,ddf_1=0,ddf_2=0,ddf_3=0;
			for(int x=-kwh;x<=kwh;x++)
			{
				for(int y=-kwh;y<=kwh;y++)
				{
					double samp=p0[(y+y0)*w+(x+x0)];
					double x1=x*lattice-x_c;
					double y1=y*lattice-y_c;
					double exp_term=Math.exp(-(x1*x1+y1*y1)/sgm2/2.0);
					double v2=a*exp_term+b;
					double diff=(v2-samp);

					// In ML mode the objective is the Poisson negative log-likelihood v - samp*ln
					// v, and dividing diff by v turns the gradient into its derivative; a
					// non-positive model value gets a huge penalty instead of the log.
					if(useML)
					{
						double fx1=-1E10;
						if(v2 > 0){
							fx1=Math.log(v2);
							diff=diff/v2;
						} else if(v2 == 0) diff=-1E10;
						fx=fx+v2-samp*fx1;
					}
					else
					{
						fx=fx+diff*diff/2.0;
					}

					double c2=diff*a*exp_term/sgm2;
					double grad0=diff*exp_term;
					double grad1=diff;
					// Centre gradients follow from differentiating the exponent: d/dxc =
					// diff*a*exp*(x*lattice-xc)/sgm2.
					double grad2=c2*x1;
					double grad3=c2*y1;

					df0[0]=df0[0]+grad0; df0[1]=df0[1]+grad1; df0[2]=df0[2]+grad2; df0[3]=df0[3]+grad3;
					ddf_0+=grad0*grad0;ddf_1+=grad1*grad1; ddf_2+=grad2*grad2; ddf_3+=grad3*grad3;
				}
			}
			// The inverse of each diagonal Gauss-Newton entry seeds the inverse hessian; the
			// identity is used when any of them is zero.
			if((ddf_0 > 0) && (ddf_1 > 0) && (ddf_2 > 0) && (ddf_3 > 0))
			{
				ddf0[0][0]=1.0/ddf_0;ddf0[1][1]=1.0/ddf_1;ddf0[2][2]=1.0/ddf_2;ddf0[3][3]=1.0/ddf_3;
			}
			else
			{
				for(int i=0;i<4;i++) ddf0[i][i]=1.0;
			}

			for(int i=0;i<4;i++)
				for(int j=0;j<4;j++)
					if(i!=j) ddf0[i][j]=0.0;

			return fx;
		}

		// objective value and gradient
		double F_gaussian_fit(double [] p0, int w, int h, int x0, int y0, int kwh, double sgm2,
				double [] m_est, double [] df0, boolean useML)
		{
			// Same objective and gradient as the variant above, without the hessian seed; it is
			// used after each step for the BFGS update.
			for(int i=0;i<4;i++) df0[i]=0.0;

			double fx=0,a=m_est[0],b=m_est[1],x_c=m_est[2],y_c=m_est[3];
			for(int x=-kwh;x<=kwh;x++)
			{
				for(int y=-kwh;y<=kwh;y++)
				{
					double samp=p0[(y+y0)*w+(x+x0)];
					double x1=x*lattice-x_c;
					double y1=y*lattice-y_c;
					double exp_term=Math.exp(-(x1*x1+y1*y1)/sgm2/2.0);
					double v = a*exp_term+b;
					double diff=(v-samp);

					if(useML)
					{
						double fx1=-1E10;
						if(v > 0){
							fx1=Math.log(v);
							diff=diff/v;
						} else if(v == 0) diff=-1E10;

						fx=fx+v-samp*fx1;
					}
					else
					{
						fx=fx+diff*diff/2.0;
					}

					double c0=diff*a*exp_term/sgm2;
					df0[0]=df0[0]+diff*exp_term;
					df0[1]=df0[1]+diff;
					df0[2]=df0[2]+c0*x1;
					df0[3]=df0[3]+c0*y1;
				}
			}
			return fx;
		}

		// objective value only
		double F_gaussian_fit(double [] p0, int w, int h, int x0, int y0, int kwh, double sgm2, double [] m_est, boolean useML)
		{
			// Objective only, used by the line search; in ML mode a non-positive model value makes
			// the term very large, so such trial points are rejected.
			double fx=0.0;
			double a=m_est[0],b=m_est[1],x_c=m_est[2],y_c=m_est[3];
			for(int x=-kwh;x<=kwh;x++)
				for(int y=-kwh;y<=kwh;y++)
				{
					double samp=p0[(y+y0)*w+(x+x0)];
					double x1=x*lattice-x_c;
					double y1=y*lattice-y_c;
					double v2=a*Math.exp(-(x1*x1+y1*y1)/sgm2/2.0)+b;

					if(useML)
					{
						double fx1=-1E10;
						if(v2 > 0){
							fx1=Math.log(v2);
						}
						fx=fx+v2-samp*fx1;
					}
					else{
						double diff = v2-samp;
						fx=fx+diff*diff/2.0;
					}
				}
			return fx;
		}

		// step halving along d; if no decrease is found, the direction is reversed
		double LineSearch_gaussian_fit(double [] p0,
				int w, int h, int x0, int y0, int kwh,double sgm2,
				double [] x, double  fx0, boolean useML,
				double [] d)
		{
			// Halves s from 1 until the objective drops below fx0. If s falls under 1e-10, d is
			// reversed in place, which the caller sees, and the search repeats; a result below
			// 1e-10 means no decrease was found.
			int n=x.length;
			double [] x1d=new double [n];
			double s=1.0;

			while(true)
			{
				for(int i=0;i<n;i++)
					x1d[i]=x[i]+s*d[i];
				if(F_gaussian_fit(p0, w, h, x0, y0, kwh, sgm2, x1d, useML) < fx0)
					break;
				s=s/2.0;
				if(s<1e-10) break;
			}
			if(s<1e-10)
			{
				if(debug) IJ.log("back tracking for line search");
				for(int i=0;i<n;i++)
					d[i]=-d[i];
				s=1.0;
				do
				{
					for(int i=0;i<n;i++)
						x1d[i]=x[i]+s*d[i];
					if(F_gaussian_fit(p0, w, h, x0, y0, kwh, sgm2, x1d, useML) < fx0)
						return s;
					s=s/2.0;
				} while(!(s<1e-10));
			}
			return s;
		}

		// linear constraint values: a, b and the distances of the center to the box of half size limit
		private double[] getCX(double [] x, double limit)
		{
			// Constraint values that must stay non-negative: a, b, and the distances of the centre
			// from both sides of a box of half size limit, e.g. limit 200 and xc 150 give 350 and
			// 50.
			double [] fcix=new double [6];
			fcix[0]=x[0];
			fcix[1]=x[1];
			fcix[2] = x[2]+limit;
			fcix[3] = limit-x[2];
			fcix[4] = x[3]+limit;
			fcix[5] = limit-x[3];
			return fcix;
		}

		private double[] getCXGradient(int ci)
		{
			// Gradient of each constraint with respect to (a, b, xc, yc): indexes 0 to 2 are +1 on
			// their own coordinate, 3 is -1 on xc, and 4 and 5 are +1 and -1 on yc.
			double [] g=new double[]{0,0,0,0};
			if(ci<3) g[ci] = 1.0;
			else if(ci==3) g[2]= -1.0;
			else if(ci==4) g[3]= 1.0;
			else if(ci==5) g[3]= -1.0;
			return g;
		}

		/**
		 * A constraint is active when its value lies in [0, 1e-12) and its multiplier is
		 * non-negative; the gradients of the active rows are returned, or null when none is
		 * active.
		 */
		private double [][] active_set(double [] fcix, double [] mu, boolean [] epi2_act_l)
		{
			int len=fcix.length;
			double threshold_limit=1e-12;
			int len_act=0;
			for(int i=0;i<len;i++)
			{
				epi2_act_l[i] = false;
				if( (mu[i]>=0) && (fcix[i]>=0) && (fcix[i]<threshold_limit) ) epi2_act_l[i] = true;
				if(epi2_act_l[i]) len_act++;
			}
			if(len_act<1) return null;//no active set
			double [][] grad=new double[len_act][4];
			int k=0;
			for(int i=0;i<len;i++)
			{
				if(epi2_act_l[i]) {grad[k]= getCXGradient(i);k++;}
			}
			return grad;
		}

		/**
		 * BFGS update of the inverse hessian: H becomes (I - s y^T/rho) H (I - y s^T/rho) + s
		 * s^T/rho with rho = y.s, where s is the step and y the gradient change.
		 */
		void updata_H_BFGS(double [][] H, double [] trans_dx, double [] trans_y)
		{
			int n=4;
			double denominator = 0.0;
			for(int i=0;i<n;i++)
			{
				denominator=denominator+trans_y[i]*trans_dx[i];
			}
			double[][] Vk1 = new double[n][n];
			double[][] Vk2 = new double[n][n];
			double[][] Wk = new double[n][n];
			for(int i=0;i<n;i++)
				for(int j=0;j<n;j++)
				{
					Vk1[i][j]=trans_dx[i]*trans_y[j]/denominator;
					Vk2[i][j]=trans_y[i]*trans_dx[j]/denominator;
					Wk[i][j]=trans_dx[i]*trans_dx[j]/denominator;

					if(i==j) Vk1[i][j]=1.0-Vk1[i][j];
					else Vk1[i][j]=-Vk1[i][j];

					if(i==j) Vk2[i][j]=1.0-Vk2[i][j];
					else Vk2[i][j]=-Vk2[i][j];
				}

			double[][] WK = MatrixMul( MatrixMul(Vk1, H), Vk2);
			for(int i=0;i<n;i++)
				for(int j=0;j<n;j++)
				{
					H[i][j]=WK[i][j]+Wk[i][j];
				}
		}

		/*
		 * KKT condition: all multipliers non negative and gradient equal to the weighted constraint gradients
		 */
		private boolean optimalcondtion(double [][] epi2_act_g, double [] H_g_x, double [] mu)
		{
			// Called with the gradients of all six constraints and multipliers that are zero for
			// inactive ones, so with nothing active every gradient component must be within 1e-6
			// of zero.
			int n=H_g_x.length;
			int len=mu.length;
			double threshold1=1e-6;
			boolean ok=true;
			for(int i=0;i<len;i++)
				if(mu[i]<0) { ok=false; break; }
			if(ok)
			{
				for(int i=0;i<n;i++)
				{
					double s=0.0;
					for(int k=0;k<len;k++)
					{
						s=s+epi2_act_g[k][i]*mu[k];
					}
					// The first coordinate whose residual exceeds 1e-6 ends the check with false.
					if(Math.abs(H_g_x[i]-s)>threshold1) return false;
				}
			}
			return ok;
		}

		private void printMartix(double [][] y)
		{
			int m=y.length;
			int n=y[0].length;
			for(int i=0;i<m;i++)
			{
				String s="";
				for(int j=0;j<n;j++) s=s+","+y[i][j];
				IJ.log(s);
			}
		}

		// search direction projected on the active constraints; the multipliers are returned in mu
		private double [] calc_step_projected_gradient(double [][] epi2_act_g, double [][] H, double [] H_g_x, double [] mu)
		{
			// With active constraints A, the step is -H times the gradient projected onto their
			// null space, and the multipliers are (A H A^T)^-1 A H g; without them it is the plain
			// quasi-Newton step -H g.
			int n0=H_g_x.length;
			double [] d0=new double[n0];
			if(epi2_act_g!=null)
			{
				int m0=epi2_act_g.length;
				double [][] de_1 = MatrixTans(epi2_act_g);
				double [][] temp = MatrixMul(MatrixMul(epi2_act_g, H), de_1);
				double [][] temp2 = new double[m0][m0];
				InverseMatrix(temp, temp2, m0);
				double [][] temp4 = MatrixMul(MatrixMul(MatrixMul(de_1, temp2), epi2_act_g), H);
				double [][] temp7 = MatrixMul(MatrixMul(temp2, epi2_act_g), H);
				double [] d_temp = new double[n0];
				for(int i=0;i<n0;i++)
				{
					d_temp[i]=0.0;
					for(int j=0;j<n0;j++)     {
						d_temp[i] += temp4[i][j]*H_g_x[j];
					}
					d_temp[i] -= H_g_x[i];
				}
				for(int i=0;i<n0;i++)
				{
					d0[i]=0.0;
					for(int j=0;j<n0;j++)     {
						d0[i] += H[i][j]*d_temp[j];
					}
				}
				for(int i=0;i<m0;i++)
				{
					mu[i]=0.0;
					for(int j=0;j<n0;j++)     {
						mu[i] += temp7[i][j]*H_g_x[j];
					}
				}
			}
			else{
				for(int i=0;i<n0;i++)
				{
					d0[i]=0.0;
					for(int j=0;j<n0;j++)     {
						d0[i] += -H[i][j]*H_g_x[j];
					}
				}
			}
			return d0;
		}

		// projected gradient search with BFGS update of the inverse hessian
		private boolean projected_gradient_gaussian_fit(double [] p0, int w, int h, int x0, int y0, int kwh, double sgm2,
				double [] m_est, boolean useML)
		{
			// Minimizes the objective for up to 1000 iterations while keeping amplitude and offset
			// non-negative and the centre within two pixels (dis1) of the pixel centre; m_est is
			// updated in place.
			int n0=4;
			int max_iter=1000;
			double epsilon2=1e-10;
			double dis1=lattice*2.0f;
			int len0=6;//linear constraints
			double [][] epi2_gh0 = new double[len0][n0];
			for(int i=0;i<len0;i++) epi2_gh0[i]=getCXGradient(i);
			double [] x1=new double [n0];
			double [][] Hk = IdentityMatrix(n0);
			double [] fy0=new double [n0];
			double [] fy1=new double [n0];
			double [] d1=new double [n0];
			double [] y1=new double [n0];
			boolean [] epi2_act_l = new boolean[] {false, false, false, false, false, false};
			double [] mu = new double [] {0, 0, 0, 0, 0, 0};
			// This first evaluation also replaces the identity in Hk with the diagonal seed.
			double fx0 = F_gaussian_fit(p0, w, h, x0, y0, kwh, sgm2, m_est, fy0, Hk, useML);
			boolean done=false;
			int iter=0;
			if(debug) IJ.log("start new searching...Method_ML="+useML);
			while( !done && (iter < max_iter) )
			{
				iter++;
				if(optimalcondtion(epi2_gh0, fy0, mu))
				{
					done = true;
					continue;
				}
				double [] fcix = getCX(m_est, dis1);
				double [][] epi2_act = active_set(fcix, mu, epi2_act_l);
				double [] mu_act=new double [len0];
				double [] d0 = calc_step_projected_gradient(epi2_act, Hk, fy0, mu_act);
				int k=0;
				for(int j=0;j<len0;j++)
				{
					// The multipliers of active constraints are written back to their six slots,
					// and inactive slots are reset to zero for the optimality check.
					if(epi2_act_l[j]) { mu[j] = mu_act[k]; k++; }
					else mu[j]=0.0;
				}
				double s = LineSearch_gaussian_fit(p0, w, h, x0, y0, kwh, sgm2, m_est, fx0, useML, d0);
				if(debug) IJ.log("estimate k="+iter+",fx="+fx0+",a="+m_est[0]+",b="+m_est[1]+" x0="+m_est[2]+" y0="+m_est[3]+" s="+s);
				// keep the step inside the inactive constraints
				for(int i=0;i<len0;i++)
				{
					if(false==epi2_act_l[i])
					{
						double [] fcix2=getCXGradient(i);
						double fcixD=0.0;
						for(int j=0;j<n0;j++) fcixD += fcix2[j]*d0[j];
						if(fcixD<0){
							// Shortens the step so that no inactive constraint goes negative, e.g.
							// xc 150, limit 200 and a direction of +100 in xc give s at most 0.5,
							// which stops exactly on the box edge.
							s=Math.min(s, -fcix[i]/fcixD);
						}
					}
				}
				// A step under 1e-10 ends the search with the current estimate.
				if( s < epsilon2 )
				{
					if(debug) IJ.log("faild because line search!");
					break;
				}

				for(int j=0;j < n0; j++)
				{
					x1[j]=m_est[j] + s*d0[j];
				}
				fx0 = F_gaussian_fit(p0, w, h, x0, y0, kwh, sgm2, x1, fy1, useML);
				for(int j=0;j < n0; j++)
				{
					d1[j] = x1[j] - m_est[j];
					y1[j] = fy1[j] - fy0[j];
					m_est[j] = x1[j];
					fy0[j] = fy1[j];
				}
				updata_H_BFGS(Hk, d1, y1);
			}

			boolean on_edge=false;
			// Any constraint below 1 at the end, meaning a or b under 1 or a centre within 1 nm of
			// the box edge, counts as failure.
			double [] out_x = getCX(m_est, dis1);
			for(int i=0;i<len0;i++)
				if(out_x[i]<1.0) { on_edge=true; break; }
			if(on_edge)
			{
				if(debug) IJ.log("faild because stop on the Edge!");
			}
			return !on_edge;
		}

		// fit a gaussian around (x,y); on failure the other objective is tried
		boolean estimate_gaussian_fit(int x,int y,double [] p0,int w, int h, int H_hsize,double sgm, double[] m_est, boolean Method_ML)
		{
			// The window half size is H_hsize/2, so passing kernel_w = 7 fits over a 7x7 window.
			int PSF_hsize=H_hsize/2;
			double sgm2=sgm*sgm;
			int size=m_est.length;
			double[] m_est_sim = new double[size];

			for(int i=0;i<size;i++)
			{
				m_est_sim[i]=m_est[i];
			}

			// Each attempt starts from a fresh copy of the estimate, and if the chosen objective
			// fails the other one is tried; m_est is overwritten only on success.
			boolean found=projected_gradient_gaussian_fit(p0, w, h, x, y, PSF_hsize, sgm2, m_est_sim, Method_ML);
			if(!found)
			{
				if(debug) IJ.log("Try another method...");

				for(int i=0;i<size;i++)
				{
					m_est_sim[i]=m_est[i];
				}

				found=projected_gradient_gaussian_fit(p0, w, h, x, y, PSF_hsize, sgm2, m_est_sim, !Method_ML);
			}
			if(found)
			{
				for(int i=0;i<size;i++)
				{
					m_est[i]=m_est_sim[i];
				}
			}
			return found;
		}
	}

	/**
	 * Lists the open windows other than the core, original, offset and amplitude images as
	 * candidates for the chromatic choice, keeping their order.
	 */
	int []search_chromatic_wlist(int [] wl)
	{
		int ci=0;
		int [] wl2 = new int[wl.length];
		for(int i=0;i<wl.length;i++)
			if(wl[i]!=core_image_id && wl[i]!=origin_image_id && wl[i]!=offset_image_id
					&& wl[i]!= amp_image_id )
			{
				wl2[ci]=wl[i];ci++;
			}
		int []wl3=new int[ci];
		for(int i=0;i<ci;i++) wl3[i]=wl2[i];
		return wl3;
	}

	// the core image carries its own id in the last line
	boolean match_core_image_id(FloatProcessor fc, int core)
	{
		// The core image stores its own window id in column 13 of its last row; a match also
		// records the id.
		boolean found = false;
		int last_line = fc.getHeight();
		int core_image_id2 = (int)fc.getf(13, last_line-1);
		if( core == core_image_id2 )
		{
			found = true;
			core_image_id = core_image_id2;
		}
		return found;
	}

	/**
	 * Reads the amplitude, offset and original window ids from columns 14 to 16 of the last row.
	 */
	void get_images_id(FloatProcessor fc)
	{
		int last_line = fc.getHeight();
		amp_image_id = (int)fc.getf(14, last_line-1);
		offset_image_id = (int)fc.getf(15, last_line-1);
		origin_image_id = (int)fc.getf(16, last_line-1);
	}

	/**
	 * Index of the first exact match among the first len entries, or -1.
	 */
	int indexof(String [] list, int len, String label)
	{
		int r = -1;
		for(int i=0;i<len;i++)
			if( label.equals( list [i]) )
			{
				r = i;
				break;
			}
		return r;
	}

	/**
	 * Closes any output left from an earlier dialog in the retry loop, finds the core image, asks
	 * for the settings and opens the binary output. The getNext* calls must follow the exact order
	 * in which the fields were added.
	 */
	boolean showDialog()
	{
		boolean found =false;
		try{ if(dos != null) dos.close(); } // the output of a dialog shown before
		catch(IOException e){ IJ.log(e.toString()); }
		int[] wl= WindowManager.getIDList();
		// The four watermarked inputs must be open, so fewer than four windows end the dialog at
		// once.
		if (wl==null || wl.length<4){
			IJ.showMessage("LOCALIZER", "original & bayesian & core needed");
			return false;
		}
		int[] hl = new int[wl.length];
		String[] tl = new String[wl.length];
		for (int i=0; i<wl.length; i++)
		{
			ImagePlus imp = WindowManager.getImage(wl[i]);
			if( imp!=null ){hl[i] = imp.getHeight();tl[i] = imp.getTitle();}
			else
			{hl[i] = 0;tl[i] = "";	}
		}
		// the core image has an odd height and its own id stored in the last line
		for(int j=0;j<wl.length;j++)
			if(hl[j]>100 && hl[j]%2 != 0 )
			{
				int core = wl[j];
				ImageProcessor fc = WindowManager.getImage(core).getStack().getProcessor(1);
				if(FloatProcessor.class.isInstance(fc))
				{
					FloatProcessor fc2 = (FloatProcessor)fc;
					if( match_core_image_id(fc2, core) )
					{
						get_images_id(fc2);
						found=true;
					}
				}
			}
		if(found==false)
		{
			IJ.showMessage("LOCALIZER", "The core image can not be found!");
			return false;
		}
		GenericDialogPlus gd = new GenericDialogPlus("SINGLE MOLECULE AND DIMER LOCALIZATION");

		chromatic_null=true;
		int[] wl2= search_chromatic_wlist(wl);
		String[] tl2 = new String[wl2.length+1];
		tl2[0] = "NULL chromatic image";
		for (int i=1; i<=wl2.length; i++)
		{
			ImagePlus imp = WindowManager.getImage(wl2[i-1]);
			if( imp!=null )	tl2[i] = imp.getTitle();
			else tl2[i] = "";
		}

		gd.addMessage("--- input");
		gd.addChoice("chromatic image", tl2, tl2[0]);
		gd.addMessage("--- channels");
		gd.addCheckboxGroup(1,4,new String[]{"ch1","ch2","ch3","ch4"}, channel_on);
		gd.addMessage("--- arrows plotting");
		gd.addCheckboxGroup(1,4,arrow_select, arrow_on);
		gd.addMessage("--- process control");
		gd.addNumericField("catching radius between channels:", catch_radius , 0);
		gd.addNumericField("collision radius in single channel:", collision_radius, 0);
		gd.addNumericField("track radius between frames:", track_radius, 0);
		gd.addNumericField("limit # of frames:", slices_cap , 0);
		gd.addNumericField("minimum track length:", track_len, 0);
		gd.addNumericField("speed per frame (s):", time_step , 2);
		gd.addMessage("--- intensity thresholds");
		gd.addCheckbox("auto search", auto_search);
		gd.addNumericField("channel1 low amplitude ", int_threshold[0], 0);
		gd.addNumericField("channel2 low amplitude ", int_threshold[1], 0);
		gd.addNumericField("channel3 low amplitude ", int_threshold[2], 0);
		gd.addNumericField("channel4 low amplitude ", int_threshold[3], 0);
		gd.addMessage("--- choose the method: Maximum likelihood/Minimum Error");
		gd.addCheckbox("Maximum likelihood?", method_on);
		gd.addCheckbox("step bleaching?", stepbleaching);
		gd.addCheckbox("debug mode?", debug);
		gd.addMessage("--- set Vinculine background for the 3rd channel");
		gd.addNumericField("Intensity background:", Vinculin_background,0);
		gd.addFileField("output filename(pairs coordinates):", output_file_name);

		gd.showDialog();
		if (gd.wasCanceled())
			return false;

		IJ.log("chromatic_index "+chromatic_index);
		// Titles are matched by text, so two windows with the same title resolve to the first one.
		chromatic_index = indexof(tl2, tl2.length,gd.getNextChoice());
		if(chromatic_index>0)
		{
			chromatic = WindowManager.getImage(wl2[chromatic_index-1]);
			chromatic_null=false;
		}
		else
			chromatic_null=true;
		IJ.log("chromatic_null= "+chromatic_null);
		original = WindowManager.getImage(origin_image_id);
		core = WindowManager.getImage(core_image_id);
		amplitude = WindowManager.getImage(amp_image_id);
		offset = WindowManager.getImage(offset_image_id);

		channel_on[0]=gd.getNextBoolean();
		channel_on[1]=gd.getNextBoolean();
		channel_on[2]=gd.getNextBoolean();
		channel_on[3]=gd.getNextBoolean();

		arrow_on[0]=gd.getNextBoolean();
		arrow_on[1]=gd.getNextBoolean();
		arrow_on[2]=gd.getNextBoolean();
		arrow_on[3]=gd.getNextBoolean();

		catch_radius = (float)gd.getNextNumber();
		collision_radius=(float)gd.getNextNumber();
		track_radius = (float)gd.getNextNumber();
		output_name = original.getShortTitle();

		slices_cap = (int)gd.getNextNumber();
		track_len = (int)gd.getNextNumber();
		time_step = gd.getNextNumber();

		auto_search = gd.getNextBoolean();
		int_threshold[0] = (float)gd.getNextNumber();
		int_threshold[1] = (float)gd.getNextNumber();
		int_threshold[2] = (float)gd.getNextNumber();
		int_threshold[3] = (float)gd.getNextNumber();

		method_on = gd.getNextBoolean();
		stepbleaching = gd.getNextBoolean();
		debug = gd.getNextBoolean();
		Vinculin_background = (float)gd.getNextNumber();

		noise_sigma2=std_dev*std_dev;

		output_file_name = gd.getNextString();
		IJ.log("output_file_name="+output_file_name);

		boolean isOK2 = true;
		try{
			fos=new FileOutputStream(output_file_name);
			bos=new BufferedOutputStream(fos);

			dos=new DataOutputStream(bos);

			// The header is a fixed integer followed by the time per frame; the point and track
			// blocks that run writes follow it.
			dos.writeInt(0x499602d3); // file header
			dos.writeDouble(time_step);
		}
		catch(Exception e){
			isOK2 = false;
			IJ.log(e.toString());
		}
		if(isOK2 == false) return false;
		IJ.log("showDialog end");
		return true;
	}

	/**
	 * Draws a white arrow into the processor at rounded coordinates, with a dot at the start and a
	 * 5-pixel head whenever the vector has any length.
	 */
	void drawArrow(float x1, float y1, float x2, float y2, ImageProcessor ip)
	{
		ip.setColor(255);
		int x1i = (int)Math.floor(x1+0.5f); int x2i = (int)Math.floor(x2+0.5f);
		int y1i = (int)Math.floor(y1+0.5f); int y2i = (int)Math.floor(y2+0.5f);
		ip.fillOval(x1i, y1i, 3, 3);
		ip.drawLine(x1i, y1i, x2i, y2i);
		float dx = x2-x1; float dy = y2-y1;
		float arrow_length = (float)Math.sqrt(dx*dx+dy*dy);
		if(arrow_length>0.0f)
		{
			int wlen=5;
			float ux=dx/arrow_length; float uy=dy/arrow_length;
			ip.drawLine( (int)(x2i-wlen*(ux+uy)), (int)(y2i+wlen*(ux-uy)), x2i, y2i);
			ip.drawLine( (int)(x2i+wlen*(uy-ux)), (int)(y2i-wlen*(ux+uy)), x2i, y2i);
		}
	}

	void error() {
		IJ.showMessage("sm localizer", "this plugin requires 2 images");
	}

	/**
	 * Joins four bytes in big-endian order, e.g. {0,0,1,2} gives 258; the first byte is not
	 * masked, so its sign carries into the result.
	 */
	int Byte2Int( int [] readbuffer)
	{
		return (readbuffer[0]<<24)+((readbuffer[1]&0xff)<<16)+((readbuffer[2]&0xff)<<8)+(readbuffer[3]&0xff);
	}

	// reads the parameters stored in the last line of the core image and checks them
	boolean ReadWaterMark (ImageStack HC, ImageStack PDB)
	{
		// Checksum: the first offset slice is summed, truncated to int and its low 16 bits kept,
		// e.g. a sum of 70000.4 gives 4464; the value stored in column 8 of the core's last row
		// must equal it.
		int len2 = PDB.getWidth();
		int hei2 = PDB.getHeight();
		FloatProcessor co_pb = (FloatProcessor)PDB.getProcessor(1);
		float m0 = 0.0f;
		for(int i=0; i<len2; i++ )
			for(int j=0; j<hei2; j++ )
				m0=m0+co_pb.getf(i,j);
		int check=((int)m0)&0xffff;
		int len1 = HC.getWidth();
		int hei1 = HC.getHeight();
		// Columns 0 to 12 of the last row hold the dimer grid, channel count, wavelengths,
		// checksum, NA, lattice, a version value and the dimer bits; images 20 pixels wide or
		// narrower are rejected.
		if(len1>20)
		{
			FloatProcessor b = (FloatProcessor)HC.getProcessor(1);
			angles= (int)b.getf(0,hei1-1);
			separations= (int)b.getf(1,hei1-1);
			channels_used= (int)b.getf(2,hei1-1);
			max_separation = b.getf(3,hei1-1);
			lambdas[0] = b.getf(4,hei1-1);
			lambdas[1] = b.getf(5,hei1-1);
			lambdas[2] = b.getf(6,hei1-1);
			lambdas[3] = b.getf(7,hei1-1);
			int check2= (int)b.getf(8,hei1-1);
			NA=b.getf(9,hei1-1);
			lattice=b.getf(10,hei1-1);
			int ver=(int)b.getf(11,hei1-1);
			int dimeres=(int)b.getf(12,hei1-1);
			if(check2!=check)
			{
				IJ.showMessage("LOCALIZER", "checksum does not match!");
				IJ.log("checksum new="+check+"  checksum old="+check2);
				return false;
			}
			IJ.log("NA="+NA+"  lattice="+lattice);

			if(ver!=0x2DFD)
			{
				IJ.showMessage("LOCALIZER", "watermark version does not match!");
				return false;
			}
			// Bit k of the stored value turns on dimer fitting for channel k, e.g. 2 enables
			// channel index 1 only.
			dimer_on[0]=(dimeres & 1) != 0;
			dimer_on[1]=(dimeres & 2) != 0;
			dimer_on[2]=(dimeres & 4) != 0;
			dimer_on[3]=(dimeres & 8) != 0;
			IJ.log("dimeron= "+dimeres);
			return true;
		}
		IJ.showMessage("warning image is too small to be watermarked");
		return false;
	}

	/**
	 * Next index after source whose value in row i is positive, or source itself when there is
	 * none; draw_curve uses it to connect plotted points.
	 */
	int find_next_plot( float[][] omega,int i, int len, int source)
	{
		int index= source;
		for(int j=source+1;j<len;j++)
			if(omega[i][j] > 0 )
			{
				index = j; break;
			}
		return index;
	}

	/**
	 * Largest positive value divided by catch_radius, so dividing by it brings the curve's peak to
	 * catch_radius pixels, e.g. 900 with catch_radius 300 gives 3; a row with no positive value
	 * returns 1.
	 */
	float get_shrink_scale(float [][] Arr,int track, int len)
	{
		float shrink_scale = 1.0f;
		float vmax =-1;boolean found = false;
		// find highest plot
		for(int j=0;j<len;j++)
			if(Arr[track][j]>0)
			{
				if(found==true)
				{
					if(Arr[track][j]>vmax) vmax = Arr[track][j];
				}
				else
				{
					found = true;vmax = Arr[track][j];
				}
			}
		if(found)  shrink_scale = vmax/catch_radius;
		return shrink_scale;
	}

	// -------------------------------------------------
	// draw each track plot in single track
	// -------------------------------------------------
	int draw_curve(float[][] omega, int track_circle, int len , int plot_width, int x_box_0,int y_box_0, ColorProcessor cp, float shrink_scale)
	{
		// Plots each positive value of the track row at x = plot_width*x/len and
		// value/shrink_scale pixels above the axis, and returns how many points were drawn.
		int count_c=0;
		float radius_p = 5.0f;
		float arc_len = 2*radius_p;
		for(int x=0;x<len;x++)
		{
			float rad = omega[track_circle][x]/shrink_scale;
			if(rad>0.0f){
				count_c++;
				float x2 = x_box_0+plot_width*x/len;
				float y2 = y_box_0-rad;
				int x2i=(int)Math.floor(x2+0.5f); int y2i=(int)Math.floor(y2+0.5f);
				cp.setLineWidth(3);cp.drawDot(x2i, y2i);cp.setLineWidth(1);

				// find next point
				int gap=find_next_plot(omega,track_circle, len, x);
				if(gap>x && gap <len){
					float x3=x_box_0+plot_width*gap/len;
					float y3=y_box_0-omega[track_circle][gap]/shrink_scale;
					int x3i=(int)Math.floor(x3+0.5f); int y3i=(int)Math.floor(y3+0.5f);
					// Points fewer than 6 frames apart are joined with a solid line; longer gaps
					// get 5-pixel dashes every 10 pixels, and the last dash is clipped at the next
					// point.
					if(gap<x+6)
					{
						cp.drawLine(x2i,y2i,x3i,y3i);
					}
					else
					{
						// dashed line over long gaps
						double x_len=x3i-x2i; double y_len=y3i-y2i;
						double len0=Math.sqrt(x_len*x_len+y_len*y_len);
						for(double len3=0.0;len3<len0;len3=len3+arc_len)
						{
							int x4=(int)Math.floor(x2i+x_len*len3/len0+0.5);
							int y4=(int)Math.floor(y2i+y_len*len3/len0+0.5);
							int x5=(int)Math.floor(x2i+x_len*(len3+radius_p)/len0+0.5);
							int y5=(int)Math.floor(y2i+y_len*(len3+radius_p)/len0+0.5);
							if( Math.sqrt((y5-y2i)*(y5-y2i)+(x5-x2i)*(x5-x2i))>len0)
								cp.drawLine(x4,y4,x3i,y3i);
							else
								cp.drawLine(x4,y4,x5,y5);
						}
					}
				}
			}
		}
		return count_c;
	}

	// -------------------------------------------------
	// correlation
	// -------------------------------------------------

	double pearson_correlation(float[][] omega1, float [][] omega, int track_circle, int len , float v0){

		// Pearson correlation over the frames where both values are positive after subtracting v0;
		// it returns 0 when no frame qualifies.
		double x=0.0,y=0.0,z=0.0,xx=0.0,yy=0.0,xy=0.0;
		int count=0;
		for(int i=0;i<len;i++)
		{
			float x1=omega1[track_circle][i];
			float y1=omega[track_circle][i]-v0;
			if( x1>0 && y1>0 ){
				x=x+x1;y=y+y1;xx=xx+x1*x1;yy=yy+y1*y1;xy=xy+x1*y1;count++;
			}
		}
		if(count>0)
		{
			z=(count*xy-x*y)/(Math.sqrt(count*xx-x*x)*Math.sqrt(count*yy-y*y));
		}
		return z;
	}

	/**
	 * One RGB slice per track: the pair-length curve in red, and, with more than two original
	 * channels, the third-channel intensity in blue scaled by get_shrink_scale with the
	 * correlation shown. Time ticks are spaced time_step*len/10 apart and length ticks
	 * catch_radius/6 apart.
	 */
	void TracksPlotting(float [][] omega, float [][] omega1, int tracks, int len)
	{
		int plot_width=500, plot_height=300;
		int plot_box_width=40;
		int isize=plot_width+2*plot_box_width, jsize=plot_height+2*plot_box_width;
		int x_start=isize;
		ImageStack cs = new ImageStack(isize,jsize);
		int xstep=50;
		int ystep=50;
		int xgid=plot_width/xstep;
		int ygid=plot_height/ystep;

		float max_length= (float)time_step*len/xgid;//for x axis unit
		float max_vinc=catch_radius/ygid;
		int short_length=3;
		int legend_length=20;
		int legend_gap=100;
		for(int track_circle=0;track_circle<tracks;track_circle++)
		{
			ColorProcessor cp = new ColorProcessor(isize, jsize);
			cp.setColor(Color.white);cp.fill(new Roi(0,0, isize,jsize));

			cp.setFont(new Font(null , Font.PLAIN, 12));

			int x_box_0=plot_box_width, y_box_0=plot_height+plot_box_width;
			int x_next=plot_box_width+plot_width,y_next=plot_box_width;
			cp.setColor(Color.black);
			cp.drawLine(x_box_0, y_box_0, x_next,y_box_0);
			cp.drawLine(x_box_0, y_box_0, x_box_0,y_next);
			for(int ix=1;ix<xgid;ix++)// time axis
			{
				int xt=x_box_0+xstep*ix;
				cp.drawLine(xt, y_box_0, xt, y_box_0-short_length);
				cp.drawString(String.format("%.2f", Math.floor(ix*max_length)), xt-12, y_box_0+20);
			}
			for(int iy=1;iy<ygid;iy++)// length axis
			{
				int yt=y_box_0-ystep*iy;
				cp.drawLine(x_box_0, yt, x_box_0+short_length, yt);
				cp.drawString(Float.valueOf(iy*max_vinc).toString(), 0, yt+8);
			}
			String name=tracks_plot_names[track_circle];
			cp.drawString(name, x_start/2-80, y_box_0+plot_box_width);

			cp.setColor(Color.red);
			int count0=draw_curve(omega,track_circle, len, plot_width, x_box_0,y_box_0,cp, 1.0f);
			int x_legend=x_box_0;
			int y_legend=y_next-plot_box_width/2;
			cp.drawLine(x_legend, y_legend, x_legend+legend_length, y_legend);
			cp.drawString(tracks_plot_legends[0], x_legend+legend_length, y_legend+8);
			if(channels_orig > 2)
			{
				float vm=get_shrink_scale(omega1,track_circle, len);
				cp.setColor(Color.blue);
				draw_curve(omega1,track_circle, len, plot_width, x_box_0,y_box_0,cp, vm);
				int x_legend2=x_legend+(legend_length+legend_gap);
				cp.drawLine(x_legend2, y_legend, x_legend2+legend_length, y_legend);
				cp.drawString(tracks_plot_legends[1]+String.format("(x%.2f)", vm), x_legend2+legend_length, y_legend+8);
				cp.setColor(Color.black);
				double corr=pearson_correlation(omega,omega1, track_circle, len, 0.0f);
				x_legend=x_legend2+(legend_length+legend_gap);
				cp.drawString(String.format("(r=%.2f)", corr), x_legend+legend_length, y_legend+8);
			}
			cp.drawString(String.format("N=%d", count0), x_legend+(legend_length+legend_gap)+legend_length, y_legend+8);

			cs.addSlice(name, cp);
		}
		ImagePlus Inpl = new ImagePlus("tracks plot -top "+tracks, cs);
		Inpl.show();
	}

	/**
	 * Draws the same plots as TracksPlotting but stacks every track vertically in one tall image,
	 * offset by jsize pixels per track.
	 */
	void test_drawing(float [][] omega, float [][] omega1, int tracks, int len)
	{
		int plot_width=500, plot_height=300;
		int plot_box_width=40;
		int isize=plot_width+2*plot_box_width, jsize=plot_height+2*plot_box_width;
		int x_start=isize,y_start=tracks*jsize;
		ColorProcessor cp = new ColorProcessor(x_start, y_start);

		cp.setColor(Color.white);cp.fill(new Roi(0,0, x_start,y_start));
		cp.setFont(new Font(null , Font.PLAIN, 12));
		int xstep=50;
		int ystep=50;
		int xgid=plot_width/xstep;
		int ygid=plot_height/ystep;

		float max_length= (float)time_step*len/xgid;//for x axis unit
		float max_vinc=catch_radius/ygid;
		int short_length=3;
		int legend_length=20;
		int legend_gap=100;
		for(int track_circle=0;track_circle<tracks;track_circle++)
		{
			int x_box_0=plot_box_width;
			int y_box_0=plot_height+plot_box_width+ track_circle*jsize;
			int x_next=plot_box_width+plot_width;
			int y_next= plot_box_width + track_circle*jsize;
			cp.setColor(Color.black);
			cp.drawLine(x_box_0, y_box_0, x_next,y_box_0);
			cp.drawLine(x_box_0, y_box_0, x_box_0,y_next);
			for(int ix=1;ix<xgid;ix++)// time axis
			{
				int xt=x_box_0+xstep*ix;
				cp.drawLine(xt, y_box_0, xt, y_box_0-short_length);
				cp.drawString(String.format("%.2f", Math.floor(ix*max_length)), xt-12, y_box_0+20);
			}
			for(int iy=1;iy<ygid;iy++)// length axis
			{
				int yt=y_box_0-ystep*iy;
				cp.drawLine(x_box_0, yt, x_box_0+short_length, yt);
				cp.drawString(Float.valueOf(iy*max_vinc).toString(), 0, yt+8);
			}
			cp.drawString(tracks_plot_names[track_circle], x_start/2-80, y_box_0+plot_box_width);
			cp.setColor(Color.red);
			int count0=draw_curve(omega,track_circle, len, plot_width, x_box_0,y_box_0,cp, 1.0f);
			int x_legend=x_box_0;
			int y_legend=y_next-plot_box_width/2;
			cp.drawLine(x_legend, y_legend, x_legend+legend_length, y_legend);
			cp.drawString(tracks_plot_legends[0], x_legend+legend_length, y_legend+8);
			if(channels_orig > 2)
			{
				float vm=get_shrink_scale(omega1,track_circle, len);
				cp.setColor(Color.blue);
				draw_curve(omega1,track_circle, len, plot_width, x_box_0,y_box_0,cp, vm);
				int x_legend2=x_legend+(legend_length+legend_gap);
				cp.drawLine(x_legend2, y_legend, x_legend2+legend_length, y_legend);
				cp.drawString(tracks_plot_legends[1]+String.format("(x%.2f)", vm), x_legend2+legend_length, y_legend+8);
				cp.setColor(Color.black);
				double corr=pearson_correlation(omega,omega1, track_circle, len, 0.0f);
				x_legend=x_legend2+(legend_length+legend_gap);
				cp.drawString(String.format("(r=%.2f)", corr), x_legend+legend_length, y_legend+8);
			}
			cp.drawString(String.format("N=%d", count0), x_legend+(legend_length+legend_gap)+legend_length, y_legend+8);
		}
		ImagePlus Inpl = new ImagePlus("tracks plot -top "+tracks, cp);
		Inpl.show();
	}
}
