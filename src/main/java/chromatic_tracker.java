/*
 * Measures the lateral shift between two colour channels of a bead image and turns it into a
 * per-pixel two-channel map in nm. run reshows the dialog until the parameters pass its checks,
 * sizes one square kernel from the bead diameter and the larger wavelength, and builds one PSF per
 * wavelength with make_sphere_PSF. Each of the first two stack slices is scanned: at every
 * interior pixel the PSF is least-squares fitted for amplitude and offset, peaks are kept by
 * quality and amplitude thresholds and a local-maximum test, and their PSF-weighted centroids are
 * taken in nm. Channel-2 centroids are matched to channel-1 centroids within the catch radius, and
 * the matched offsets are spread over the whole image by inverse-distance weighting.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class chromatic_tracker implements PlugIn{

	/**
	 * Image chosen in the dialog; slices 1 and 2 of its stack are read as the two channels.
	 */
	ImagePlus experiment;
	ImagePlus convolut;
	
	/**
	 * Shared odd side length in pixels of both PSF kernels; it must be set before make_sphere_PSF
	 * runs, because that method reads it.
	 */
	int kernelw;
	/**
	 * Both kernels hold kernelw*kernelw values laid out as x + kernelw*y.
	 */
	private float [] kernel1;			// bead PSF for lambda 1
	private float [] kernel2;			// bead PSF for lambda 2
	
	public float NA = (float) 1.33;			// objective	
	public float lattice = 133;	// in nm
	public float diameter= 200;	// in nm	
	public float lambda1 = 520;			// in nm
	public float lambda2 = 610;			// in nm
	
	public float dynamic_range = 10;	// peaks below 1/dynamic_range of the maximum quality are discarded
	public float amplitude_range = 10;	// peaks below 1/amplitude_range of the maximum amplitude are discarded

	public float catch_radius = 30;		// in nm
	/**
	 * Evaluated once at construction from the default lattice, so its default is 665 nm whatever
	 * lattice is entered later; it is added to every distance in the shift interpolation.
	 */
	public float regularization = lattice*5;

	public int channels_orig;

	public boolean verbose= false;

	/**
	 * Added to the fit residual in the quality score amp/(err+ksi), so a near-zero residual cannot
	 * make the quality explode.
	 */
	public float ksi = 100;		// relaxation parameter
	final float rim = (float) 3.0;
	
	/**
	 * Title of the output map; the dialog may replace it.
	 */
	private String chromatic_name = "chromatic_map";
	public ImagePlus chromatic;

	public void run(String arg) {
		boolean consistent;
		// Checks stop at the first failing parameter, so one message is shown per round;
		// cancelling the dialog leaves run without output.
		do{
			consistent = true;
			if (!showDialog()) {return;}	
			channels_orig = experiment.getNChannels();
			if (channels_orig<2) {
				IJ.showMessage("image must have 2 channels!!!"); consistent = false;
			} else if (lattice<=0) {
				IJ.showMessage("lattice must be greater than zero"); consistent = false;
			} else if (diameter<=0) {
				IJ.showMessage("bead diameter must be greater than zero"); consistent = false;
			} else if (lambda1<=0) {		
				IJ.showMessage("1st center wavelength must be >0"); consistent = false;
			} else if (lambda2<=0) {		
				IJ.showMessage("2nd center wavelength must be >0"); consistent = false;
			} else if (NA<=0) {		
				IJ.showMessage("Numerical Aperture must be >0"); consistent = false;
			} else if (amplitude_range<=0) {		
				IJ.showMessage("quality range must be >0"); consistent = false;
			} else if (dynamic_range<=0) {		
				IJ.showMessage("dynamic range must be >0"); consistent = false;	
			} else  if (catch_radius<=0) {	
				IJ.showMessage("catching radius must be >0"); consistent = false;
			} else  if (regularization<0) {	
				IJ.showMessage("regularization must be >=0"); consistent = false;
			} else if (channels_orig!=2) {
				IJ.log("more than 2 channels! Only first 2 channels will be processed" );
			}
		}while (consistent==false);

		ImageStack experiment_s = experiment.getStack();
		
		// Clears the modified flag of the chosen image so closing it does not ask to save.
		experiment.changes=false;
		int width = experiment.getWidth();
		int height = experiment.getHeight();		
		
		float lmax = lambda1;
		if (lambda2>lmax) {lmax=lambda2;}
		// Kernel reaches the bead radius plus two blur widths per side, rounded up. Example:
		// diameter 200, lambda 610, NA 1.33, lattice 133 gives (200 + 1834.6)/133 = 15.30, rounded
		// up to 16 and then made odd as 17.
		kernelw = (int) Math.floor( (diameter + 4*lmax/NA) /lattice + 0.9999f );
		// An odd width gives the kernel a centre pixel, so margin = kernelw/2 reaches the same
		// distance on every side.
		if (kernelw%2==0) {kernelw=kernelw+1;};
		
		kernel1 = make_sphere_PSF(lambda1);
		kernel2 = make_sphere_PSF(lambda2);

		if (verbose) {
			ImageProcessor psfp = new FloatProcessor(kernelw,kernelw);
			for (int x=0;x<kernelw;x++) {for (int y=0;y<kernelw;y++) 
				{psfp.setf(x, y, kernel1[x+kernelw*y] );	} }
			ImagePlus PSF = new ImagePlus("bead psf lambda 1",psfp);
			PSF.show();
		}

// OPERATION ON LAMBDA 1

		ImageProcessor amplitudep = new FloatProcessor(width,height);
		ImageProcessor errp = new FloatProcessor(width,height);
		float [] quality = new float[width*height];
		
		int N = kernelw*kernelw;
		float sigmaY2 = 0;
		for (int i=0;i<N;i++){		sigmaY2 += kernel1[i] * kernel1[i];}

		float sigmaY = 0;
		for (int i=0;i<N;i++){		sigmaY += kernel1[i];}
		
		// Reciprocal of N times the kernel variance, the denominator of the least-squares slope;
		// it would be zero for a constant kernel.
		float a_scale = (float)1.0/(sigmaY2-((float)1.0/N*sigmaY*sigmaY));

		// Pixels closer than margin to the border are never fitted and keep 0 in every map.
		int margin = kernelw/2;
		float [] mask = new float[kernelw*kernelw];

		ImageProcessor ep = experiment_s.getProcessor(1);
		// getFloatArray returns the pixels indexed [x][y].
		float [][] slice = ep.getFloatArray();
			
		float maxq = 0;
		float maxa = 0;
		
		// mask is filled with y varying fastest, the transpose of the kernel's x + kernelw*y
		// layout; the two agree because the kernel from make_sphere_PSF is symmetric under
		// swapping x and y.
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
				int i = 0;
				for (int x1 = (x-margin);x1<=(x+margin);x1++) {
					for (int y1=(y-margin);y1<=(y+margin);y1++) {
						mask[i]=slice[x1] [y1]; i++;
					}
				}
				float sigmaXY = 0;
				for (i=0;i<N;i++){
					sigmaXY += kernel1[i] * mask[i];
				}
			
				float sigmaX = 0;
				for (i=0; i<N; i++) {sigmaX = sigmaX + mask[i];}
				float sigmaX2 = 0;
				for (i=0; i<N; i++) {sigmaX2 = sigmaX2 + (mask[i]*mask[i]);}
			
				// least-squares fit of amplitude and offset of the PSF to the local patch
				float amp = (sigmaXY-((float)1.0/N*sigmaX*sigmaY))*a_scale;
		
				amplitudep.setf(x, y, amp);
				if (amp>maxa) {maxa=amp;}
			
				// Offset is the patch mean minus amp times the kernel mean.
				float o = (sigmaX - amp*sigmaY)/N;
				// Sum of squared residuals of (amp*kernel + o - patch), expanded into the sums
				// already gathered so no second pass over the patch is needed.
				float err = (amp*amp*sigmaY2 + N*o*o + sigmaX2 + 2*amp*o*sigmaY -2*amp*sigmaXY - 2*o*sigmaX);
				errp.setf(x, y, err);
			
				float q = amp/(err+ksi); 
				if (q>maxq) {maxq=q;}
				quality[x+y*width] = q;			
			}
		}
		if (verbose) {
			ImagePlus amplitude = new ImagePlus("amplitude 1",amplitudep);
			amplitude.show();
		}
		if (verbose) {
			ImagePlus error = new ImagePlus("error 1",errp);
			error.show();
		}
		
		// Example: maxq 2.0 and dynamic_range 10 give 0.2, so every pixel scoring below 0.2,
		// negative scores included, is zeroed.
		float thresh = maxq/dynamic_range;
		for (int i=0;i<(width*height);i++) {
			if (quality[i]<thresh) {quality[i]=0;}
		}	
	
		float [] survivor = new float [width*height];
	
// extract recognized features
		
		float ampt = maxa/amplitude_range;
		
		// A pixel survives only with positive quality, amplitude at least maxa/amplitude_range,
		// and no pixel in its kernel window of strictly higher quality; equal neighbours all
		// survive and each yields its own centroid.
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
				float centre = quality[x+y*width];
				if  ( (centre>0) && (amplitudep.getf(x, y) >= ampt)  )     {
					boolean fail=false;
					for (int x1=(x-margin);x1<=(x+margin);x1++) {
						for (int y1=(y-margin);y1<=(y+margin);y1++) {
							if (quality[x1 + width*y1] > centre) { fail=true;}			
						}
					}
					if (fail==true) {centre=0;}
				} else { centre = 0; }
				survivor[x+y*width] = centre;
			}
		}
	
		ImageProcessor survivorp = new FloatProcessor(width,height);
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {	survivorp.setf(x, y, survivor[x+width*y]); }			
		}
		if (verbose) {
			ImagePlus survivori = new ImagePlus("survivor 1",survivorp);
			survivori.show();
		}
	
		// Survivors are counted first to size the centroid arrays; the fill loop walks them in the
		// same order.
		int centC=0;
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
     			if (survivor[x+width*y]>0) {centC++;}
			}
		}
		float [] cx1 = new float [centC];
		float [] cy1 = new float [centC];
		int centroids1 = centC;
	
		int cen = 0;
	
		// Centroid weights each raw pixel by the kernel value at its offset, then converts pixels
		// to nm through lattice; a window balanced around x = 10 gives X = 10, stored as 1330 nm
		// for lattice 133.
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
     			if (survivor[x+width*y]>0) {
	     			float X = 0;
		     		float Y = 0;
			     	float Iweight= 0;
     				for (int x1=(x-margin);x1<=(x+margin);x1++) {
	     				for (int y1=(y-margin);y1<=(y+margin);y1++) {
		     				int ind = (x1-x+margin)+(y1-y+margin)*kernelw;
     						float samp = ep.getf(x1, y1)*kernel1[ind];
			     			Iweight += samp;
				     		X += samp*x1;
					     	Y += samp*y1;
     					}
	     			}
		     		X = X /Iweight;
			     	Y = Y /Iweight; 
     				cx1[cen]=X*lattice;
	     			cy1[cen]=Y*lattice;
		     		if (verbose) {IJ.log(cx1[cen]+" / "+cy1[cen]);} 
     				cen++;
     			}
      		}
		}
	
		if (verbose) {
			ImageProcessor psfp2 = new FloatProcessor(kernelw,kernelw);
			for (int x=0;x<kernelw;x++) {
				for (int y=0;y<kernelw;y++) {
					psfp2.setf(x, y, kernel2[x+kernelw*y] );		
				}
			}
			ImagePlus PSF2 = new ImagePlus("bead psf lambda 2",psfp2);
			PSF2.show();
		}
		
// parameters lambda 2

		ImageProcessor amplitudep2 = new FloatProcessor(width,height);
		ImageProcessor errp2 = new FloatProcessor(width,height);
	
		// Channel 2 repeats the same steps with kernel2, reusing mask, quality and survivor, whose
		// interior entries are all overwritten before use.
		sigmaY2 = 0;
		for (int i=0;i<N;i++){		sigmaY2 += kernel2[i] * kernel2[i];}
		sigmaY = 0;
		for (int i=0;i<N;i++){		sigmaY += kernel2[i];}
		a_scale = (float)1.0/(sigmaY2-((float)1.0/N*sigmaY*sigmaY));

		margin = kernelw/2;

		// Slice 2 is channel 2 of the first slice and frame, since ImageJ stacks order channels
		// fastest.
		ep = experiment_s.getProcessor(2);
		slice = ep.getFloatArray();		
		maxq = 0;
		maxa = 0;
		
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
				int i = 0;
				for (int x1 = (x-margin);x1<=(x+margin);x1++) {
					for (int y1=(y-margin);y1<=(y+margin);y1++) {
						mask[i]=slice[x1] [y1]; i++;
					}
				}
				float sigmaXY = 0;
				for (i=0;i<N;i++){
					sigmaXY += kernel2[i] * mask[i];
				}
				float sigmaX = 0;
				for (i=0; i<N; i++) {sigmaX = sigmaX + mask[i];}
				float sigmaX2 = 0;
				for (i=0; i<N; i++) {sigmaX2 = sigmaX2 + (mask[i]*mask[i]);}
				float amp = (sigmaXY-((float)1.0/N*sigmaX*sigmaY))*a_scale;
				amplitudep2.setf(x, y, amp);
				if (amp>maxa) {maxa=amp;}
				float o = (sigmaX - amp*sigmaY)/N;
				float err = (amp*amp*sigmaY2 + N*o*o + sigmaX2 + 2*amp*o*sigmaY -2*amp*sigmaXY - 2*o*sigmaX);
				errp2.setf(x, y, err);		
				float q = amp/(err+ksi); 
				if (q>maxq) {maxq=q;}
				quality[x+y*width] = q;			
			}
		}
		if (verbose) {
			ImagePlus amplitude2 = new ImagePlus("amplitude 2",amplitudep2);
			amplitude2.show();
		}
		if (verbose) {
			ImagePlus error2 = new ImagePlus("error 2",errp2);
			error2.show();
		}

		thresh = maxq / dynamic_range;
		for (int i=0;i<(width*height);i++) {
			if (quality[i]<thresh) {quality[i]=0;}
		}	
		ampt = maxa  / amplitude_range;
		
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
				float centre = quality[x+y*width];
				if ( ( centre>0 ) && (amplitudep2.getf(x, y) >= ampt) ) {
					boolean fail=false;
					for (int x1=(x-margin);x1<=(x+margin);x1++) {
						for (int y1=(y-margin);y1<=(y+margin);y1++) {
							if (quality[x1 + width*y1] > centre) { fail=true;}			
						}
					}
					if (fail==true) {centre=0;}
				} else { centre = 0; }
				survivor[x+y*width] = centre;
			}
		}
		ImageProcessor survivorp2 = new FloatProcessor(width,height);
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {	survivorp2.setf(x, y, survivor[x+width*y]); }			
		}
		
		if (verbose) {
			ImagePlus survivori2 = new ImagePlus("survivor 2",survivorp2);
			survivori2.show();
		}
		
		centC=0;
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
     			if (survivor[x+width*y]>0) {centC++;}
			}
		}
		float [] cx2 = new float [centC];
		float [] cy2 = new float [centC];
		int centroids2 = centC;
	
		cen = 0;
		for (int x=margin;x<(width-margin);x++) {
			for (int y=margin;y<(height-margin);y++) {
     			if (survivor[x+width*y]>0) {
      				float X = 0;
	     			float Y = 0;
		     		float Iweight= 0;
     				for (int x1=(x-margin);x1<=(x+margin);x1++) {
	     				for (int y1=(y-margin);y1<=(y+margin);y1++) {
		     				int ind = (x1-x+margin)+(y1-y+margin)*kernelw;
     						float samp = ep.getf(x1, y1)*kernel2[ind];
	     					Iweight += samp;
		     				X += samp*x1;
			     			Y += samp*y1;
     					}
      				}
	     			X = X /Iweight;
		     		Y = Y /Iweight; 
     				cx2[cen]=X*lattice;
	     			cy2[cen]=Y*lattice;
		     		if (verbose) {IJ.log(cx2[cen]+" / "+cy2[cen]);} 
     				cen++;
     			}
      		}
		}

//	now match lambda2 to lambda1 particles	
		
		int matches = 0;
		float [] DX = new float [centroids1];
		float [] DY = new float [centroids1];
		int [] D = new int[centroids1];
		
		for (int c1 = 0; c1<centroids1; c1++) {
			float x1 = cx1[c1];
			float y1 = cy1[c1];
			int ind = -1;
			// With no channel-2 centroids minr2 stays 1e20, the radius test fails and ind = -1 is
			// never used.
			float minr2 = (float) 1e20;
			for (int c2 = 0;c2 < centroids2; c2++) {
				float dx = cx2[c2]-x1;
				float dy = cy2[c2]-y1;
				float r2 = dx*dx + dy*dy;
				if (r2 < minr2) { minr2 = r2; ind = c2;}
			}
			// Example: catch_radius 30 gives a limit of 900 nm²; offsets of 20 and 25 nm give 400
			// + 625 = 1025, so that pair is dropped.
			if (minr2 <= catch_radius*catch_radius) { DX[matches] = cx2[ind]-x1; DY[matches] = cy2[ind]-y1; D[matches] = c1; matches++; }
		}
		
		if (matches>0) {
			IJ.log("found " + matches + " matches");
			FloatProcessor deltax = new FloatProcessor(width,height);
			FloatProcessor deltay = new FloatProcessor(width,height);
			float eps = (float) 0.01;
			// inverse-distance weighted interpolation of the matched shifts
			for (int x = 0; x<width; x++) {
				float x1 = x*lattice;
				for (int y=0;y<height;y++) {
					float y1 = y*lattice;
					float dxsum = 0;
					float dysum = 0;
					float weightsum = 0;
					for (int i=0;i<matches;i++) {
						int ind = D[i];
						float dx = cx1[ind]-x1;
						float dy = cy1[ind]-y1;
						float r2 = dx*dx+dy*dy;
						// Distance in nm plus regularization; with 665 nm, matches at 0 and 1000
						// nm weigh 1/665 and 1/1665, so the nearer counts about 2.5 times as much.
						float r = (float) Math.sqrt(r2)+regularization;
						float weight;
						// Only with regularization 0 can r fall to eps or below, at a pixel on a
						// centroid, which then gets the fixed weight 100.
						if (r>eps) {weight=1/r;}	else { weight = 100;}
						dxsum += DX[i]*weight;
						dysum += DY[i]*weight;
						weightsum += weight;
					}
					if (weightsum>0) {
						deltax.setf(x, y, dxsum/weightsum);
						deltay.setf(x, y, dysum/weightsum);
					} else { if (verbose) { IJ.log("undefined chromatic shift at " + x + "," + y); }}
				}
			}
			// Slice 1 holds the x shift and slice 2 the y shift, both channel-2 minus channel-1
			// position in nm; setDimensions(2,1,1) makes them two channels of one composite.
			ImageStack C = new ImageStack(width,height);
			C.addSlice(null, deltax);
			C.addSlice(null, deltay);
			ImagePlus CR = new ImagePlus(chromatic_name,C);
			CR.setOpenAsHyperStack(true);
			CR.setDimensions(2,1,1);
			CompositeImage composeC = new CompositeImage(CR);
			composeC.show();
		} else { IJ.log("no matches found - cannpt proceed"); }
		// Registers the class with ImageJ so it is kept loaded.
		IJ.register(chromatic_tracker.class);
	}		// end of run

	/**
	 * Builds a flat-topped bead image: 1 inside the bead radius, then a Gaussian falloff
	 * exp(-(dr/res)^2) with res = 0.61*lambda/NA. Example: lambda 520 and NA 1.33 give res 238.5
	 * nm; a pixel 2 lattice steps (266 nm) from the centre lies 166 nm outside a 200 nm bead and
	 * gets exp(-0.484) = 0.616.
	 */
	private float[] make_sphere_PSF (float lambda) {
		int R=kernelw/2;

		float res = (float) 0.61*lambda/NA;

		float [] I = new float[kernelw*kernelw];

		for (int x=0;x<kernelw;x++) {
			for (int y=0;y<kernelw;y++) {
				float dr = lattice*((float)Math.sqrt((x-R)*(x-R)+(y-R)*(y-R)))-diameter*(float) 0.5;
				float L;
				if (dr<0) {L=1;} else { float q = dr/res; L=(float)Math.exp (-q*q);}
				I[x+y*kernelw] = L;
			}
		}
		return I;
	}

	/**
	 * Returns false when no image window is open or the dialog is cancelled; the getNext calls
	 * must follow the order the fields were added. NA is not offered and keeps its current value.
	 */
	boolean showDialog() {
		int[] wList = WindowManager.getIDList();
		if (wList==null || wList.length<1) {
			IJ.showMessage("CHROMATIC CALIBRATION","a two channel image is required");
			return false;
		}
		String[] titles = new String[wList.length];
		// titles is built in wList order, so the chosen index maps straight back to a window ID.
		for (int i = 0; i < wList.length; i++) { ImagePlus imp = WindowManager.getImage(wList[i]); titles[i] = imp!=null?imp.getTitle():""; }
		GenericDialog gd = new GenericDialog("AUTOMATED CHROMATIC CALIBRATION");
		gd.addMessage("image parameters");
		gd.addChoice("image name", titles, titles[0]);		
		gd.addNumericField("pixel lattice in nm:", lattice, 1);
		gd.addMessage("the beads");		
		gd.addNumericField("bead diameter in nm:", diameter, 1);
		gd.addNumericField("catching radius for other color in nm:", catch_radius, 0);	
		gd.addNumericField("1st center wavelength in nm:", lambda1, 0); 
		gd.addNumericField("2nd center wavelength in nm:", lambda2, 0);
		gd.addMessage("sensitivity");
		gd.addNumericField("quality tolerance range", dynamic_range, 0);	
		gd.addNumericField("amplitude tolerance range", amplitude_range, 0);
		gd.addNumericField("regularization radius", regularization, 1);
		gd.addMessage("output");
		gd.addStringField("title of chromatic image:", chromatic_name);
		gd.addCheckbox("output debug images", verbose);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		int index1 = gd.getNextChoiceIndex();
		experiment = WindowManager.getImage(wList[index1]);
		lattice = (float) gd.getNextNumber();
		diameter = (float) gd.getNextNumber();
		catch_radius = (float) gd.getNextNumber();
		lambda1 = (float) gd.getNextNumber(); 
		lambda2 = (float) gd.getNextNumber();
		dynamic_range = (float) gd.getNextNumber();
		amplitude_range = (float) gd.getNextNumber();
		regularization = (float) gd.getNextNumber();
		chromatic_name = gd.getNextString();
		verbose = gd.getNextBoolean();
		return true;
	}

	void error() {
		IJ.showMessage("chromatic calibration","a 2 channel image is requried");
	}
}
