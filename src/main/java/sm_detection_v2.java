/*
 * Detects single molecules, and dimers in the channels the user picks, in a multi-channel ImageJ
 * stack by fitting an Airy-disk kernel times an amplitude plus an offset around every pixel. run
 * repeats the dialog until the inputs pass its checks, can extract and load a native GPU library
 * through JNA, sizes the kernel buffers and then calls convolve_multi. convolve_multi builds
 * kernels per channel and fits each slice with MinimumError or the GPU routine. Where dimer search
 * is on, it keeps, per pixel, the fit with least error across all kernels, then fills enhance
 * (amplitude over root error), amplitude and offset stacks. WaterMark stores the run parameters
 * and image IDs in an extra bottom row of the first enhance slice. Dialog results live in instance
 * fields shared by every step, so showDialog must fill them before any computation.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * ImageJ plugin entry point; ImageJ calls run, and all other state is filled from the dialog
 * inside run.
 */
public class sm_detection_v2 implements PlugIn {

    protected static final String resoucefolder = "/sm_library/";
    protected static final String libray_name = "MinimumErrorGPU";
    protected static final String librayfnameMacOSX = "lib" + libray_name + ".dylib";
    protected static final String cudafname64MacOSX = "libcudart.dylib";
    /**
     * Not final because run swaps in the macOS names before the native interface is first touched;
     * the Windows names are the defaults.
     */
    protected static String librayfname = libray_name + ".dll";
    protected static String cudafname64 = "cudart64_40_17.dll";

    /**
     * JNA binding to the native library; MinimumErrorGPU takes the same arguments as MinimumError,
     * filling amplitude and offset maps and overwriting the image with the fit error.
     */
    private interface MinimumErrorGPUDLL extends Library {

        /**
         * An interface field is initialised on the first access to INSTANCE, not when the class
         * loads, so librayfname and the search path set in run before that access decide which
         * file JNA opens.
         */
        MinimumErrorGPUDLL INSTANCE = (MinimumErrorGPUDLL) Native.loadLibrary(librayfname, MinimumErrorGPUDLL.class);

        void MinimumErrorGPU(float[] imagef, float[] closest_shift, float[] offset_map, int img_width, int img_height, float[] psf, int[] psf_dx, int[] psf_dy, int psf_size, int psf_halfw);

        /**
         * Returns a positive compute capability when a usable GPU is found; run treats zero or a
         * negative value as an error code.
         */
        float checkGPU();
    }
    /**
     * Set only when the GPU option is on and the library loaded; otherwise it stays null and the
     * CPU path is used.
     */
    MinimumErrorGPUDLL gpu_instance = null;
    // definable vars
    ImagePlus experiment; // stack of experiment image
    ImagePlus convolut;
    public final float J1root1 = 3.8317f;
    public final float J1root2 = 7.0156f;
    public final int max_channels = 4;
    /**
     * Upper bound on how many slices (frames) per channel are processed; run rejects values below
     * 1.
     */
    private int slices_cap = 4;
    final int kernel_w = 13;
    private float kernel[];
    private int kernel_dx[];
    private int kernel_dy[];
    private int kernel_psf_size;
    /**
     * One dimer kernel per angle/separation pair, indexed a + s * angles, with matching offset
     * lists and valid lengths in the next three arrays; run allocates them, so they are null
     * before run.
     */
    private float kernels[][];
    private int kernels_dx[][];
    private int kernels_dy[][];
    private int kernels_psf_size[];
    /**
     * Emission wavelength in nm per channel, in channel order; each sets the Airy radius of that
     * channel's kernel.
     */
    private float lambdas[] = {580.f, 510.f, 670.f, 440.f};
    private float NA = 1.33f; // Numeric apeture
    public float lattice = 100.f; // units of nm
    public final float n_oil = 1.515f;
    public float alpha;
    /**
     * Per-channel switch for the dimer search; also packed as a bit mask into the watermark row.
     */
    private boolean dimer_on[] = {false, true, false, false};
    private boolean gpu_on = false;
    public float max_separation = 130.f;
    public int angles = 9;
    public int separations = 4;
    private int channels_used = 2;
    private int channels_orig;
    private int max_defocus = 0;
    private int max_motion = 0;
    /**
     * Equals sin squared of half the aperture angle, computed in run; only the apodized PSF
     * routines read it.
     */
    private float sine_a2s;
    private String output_name = "image";
    public ImagePlus results;
    public ImagePlus results_amp;
    /**
     * Window IDs of the result and source images, written into the watermark row; -1 until set.
     */
    private int core_image_id = -1;
    private int amp_image_id = -1;
    private int offset_image_id = -1;
    private int origin_image_id = -1;

    /**
     * Copies a classpath resource to a file path in 4096-byte chunks until read returns zero or -1
     * at end of stream; on any failure it logs, closes whatever streams were opened and rethrows.
     */
    public void copyFile(String resfilename, String targetfilepath) throws Exception {
        InputStream resStreamIn = null;
        OutputStream resStreamOut = null;

        resStreamIn = this.getClass().getResourceAsStream(resfilename);
        // getResourceAsStream returns null when the resource is absent from the classpath, so this
        // surfaces as an exception that checkLibrays reports.
        if (resStreamIn == null) {
            throw new Exception("the inputstream is null.");
        }
        //buffer for the resource
        byte[] buffer = new byte[4096];
        int readBytes;


        try {
            resStreamOut = new FileOutputStream(new File(targetfilepath));
            if (resStreamOut == null) {
                IJ.log("resStreamOut is null");
            }
            long totalBytes = 0;
            do {
                //copy the bytes
                readBytes = resStreamIn.read(buffer);
                if (readBytes > 0) {
                    resStreamOut.write(buffer, 0, readBytes);
                    totalBytes += readBytes;
                }
            } while (readBytes > 0);
            IJ.log("copy " + totalBytes + " Bytes");
            //close streams
            resStreamOut.close();
            resStreamIn.close();
        } catch (Exception e) {

            e.printStackTrace();
            IJ.log(e.getMessage());
            if (resStreamOut != null) {
                resStreamOut.close();
            }
            if (resStreamIn != null) {
                resStreamIn.close();
            }
            throw e;
        }
    }

    /**
     * Extracts the resource fname to the path newfname only when nothing exists there yet, so a
     * file already present is kept as is; returns false and logs if the extraction throws.
     */
    public boolean checkLibrays(String newfname, String fname) {

        boolean suc = true;
        try {
            File newDir = new File(newfname);

            if (!newDir.exists()) {
                IJ.log("libray is missing");
                IJ.log("Extracting \"" + fname + " from the local");
                copyFile(fname, newfname);
                IJ.log("Extracting is successful");

            }
        } catch (Exception e) {
            suc = false;
            String msg = e.getMessage();
            // Some exceptions carry no message, so the exception's own string form is logged
            // instead.
            if (msg == null || msg.equals("")) {
                msg = "" + e;
            }
            IJ.log(msg + "\n Extracting the dll files is not successful");
        }

        return suc;
    }

    @Override
    public void run(String arg) {
        boolean consistent;
        // Shows the dialog again after any failed check, so the loop ends only on valid input or
        // when the user cancels.
        do {
            consistent = true;
            if (!showDialog()) {
                return;
            }
            // make sure required info has been entered
            // otherwise, ask again 
            channels_orig = experiment.getNChannels();
            if (channels_orig < channels_used) {
                IJ.showMessage("stack has not enough channels");
                consistent = false;
            }
            if (NA <= 0.0f) {
                IJ.showMessage("NA must be greater than zero");
                consistent = false;
            }
            if (lattice <= 0.0f) {
                IJ.showMessage("lattice must be greater than zero");
                consistent = false;
            }

            if (angles <= 0) {
                IJ.showMessage("# angles must be greater than zero");
                consistent = false;
            }
            if (separations <= 0) {
                IJ.showMessage("# separation steps must be greater than zero");
                consistent = false;
            }

            if ((lambdas[0] <= 0.0f) || (lambdas[1] <= 0.0f) || (lambdas[2] <= 0.0f) || (lambdas[3] <= 0.0f)) {
                IJ.showMessage("lambda must be greater than zero");
                consistent = false;
            }

            // Limits the dimer kernel count, which equals angles times separations; with the
            // defaults 9 * 4 = 36.
            if (angles * separations > 255) {
                IJ.showMessage("cannot handle that many angles * separation steps");
                consistent = false;
            }
            if (max_separation <= 0.0f) {
                IJ.showMessage("dimer separation must be greater than zero");
                consistent = false;
            }
            if (slices_cap < 1) {
                IJ.showMessage("slices cap must be 1 or greater");
                consistent = false;
            }

        } while (!consistent);
        
        if (gpu_on) {

            // The native library is only shipped for 64-bit Windows and macOS, so other systems
            // stop here.
            if (!IJ.is64Bit() || IJ.isLinux()) {

                IJ.showMessage("Only support 64-bit OS(Windows or MacOSX)");
                return;
            }
            if (IJ.isMacOSX()) {
                librayfname = librayfnameMacOSX;
                cudafname64 = cudafname64MacOSX;
            }

            // The folder holding the plugin classes; when the code source is not a directory, such
            // as a jar file, the current working directory is used instead.
            File classpathRoot = new File(
                    URI.create(this.getClass().getProtectionDomain().getCodeSource().getLocation().toString()));
            if (!classpathRoot.isDirectory()) {
                classpathRoot = new File(".");
            }
            String rootfolder = classpathRoot.getAbsolutePath();

            // Must precede the first use of INSTANCE so JNA looks in the folder where the library
            // is extracted.
            NativeLibrary.addSearchPath(librayfname, rootfolder);

            String newlibrayfname = rootfolder + "/" + librayfname;
            // Extracts the plugin library first and the CUDA runtime only if that succeeded; any
            // failure ends the run with nothing computed.
            boolean suc_load_dll = checkLibrays(newlibrayfname, resoucefolder + librayfname);
            if (suc_load_dll) {
                String newcudafname64 = rootfolder + "/" + cudafname64;
                suc_load_dll = checkLibrays(newcudafname64, resoucefolder + cudafname64);
            }
            if (!suc_load_dll) {
                return;
            }

            gpu_instance = MinimumErrorGPUDLL.INSTANCE;
            float cuda_sm = gpu_instance.checkGPU();
            if (!(cuda_sm > 0.0f)) {
                IJ.showMessage("single molecular Software", "GPU is not avaliable, error code=" + cuda_sm);
                return;
            }
            IJ.log("GPU-cuda compute capablity is " + cuda_sm);
        }
        // calculate aperture term for oil immersion lens
        float sinea = NA / n_oil;
        float cosa = (float) Math.sqrt(1.f - (sinea * sinea));

        sine_a2s = 0.5f - 0.5f * cosa;

        ImageStack experiment_s = experiment.getStack();

        IJ.log("channels=" + experiment.getNChannels() + "\nframes=" + experiment.getNFrames() + "\nslices=" + experiment.getNSlices());
        if (experiment.isHyperStack()) {
            IJ.log("is hyperstack\n");
        }
        IJ.log("stack equivalent slices=" + experiment_s.getSize());

        experiment.changes = false;

        // 13 * 13 = 169 entries hold every offset within a half width of 6, the largest kernel the
        // builders can produce.
        int kernel_size = kernel_w * kernel_w;

        int num_angles_separations = angles * separations;
        kernels = new float[num_angles_separations][kernel_size];
        kernels_dx = new int[num_angles_separations][kernel_size];
        kernels_dy = new int[num_angles_separations][kernel_size];
        kernels_psf_size = new int[num_angles_separations];

        kernel = new float[kernel_size];
        kernel_dx = new int[kernel_size];
        kernel_dy = new int[kernel_size];
        kernel_psf_size = kernel_size; // init

        // Builds and shows the enhance and amplitude images itself and returns the offset image,
        // which is shown next.
        CompositeImage convolutC = convolve_multi(experiment);

        // done
        convolutC.show();

        IJ.register(sm_detection_v2.class);

    }

    //bessel first kind, order zero
    private float Bessel0(float x) {
        double step = 0.05;
        double sum = 0.0;
        for (double t = 0.0; t <= Math.PI; t += step) {
            sum += Math.cos(-x * Math.sin(t));
        }
        return (float) (sum * step / Math.PI);
    }

    //calc 2*J_1(z)/z using a series 
    public float airy(float z) {
        int N = 30;
        double sum = 0.0;
        double prod = 1.0;
        double fact = 1.0;
        double q = 0.25 * z * z;
        for (int k = 0; k < N; k += 2) {
            // For k = 2 this term is q^2 / (2! * 2! * 3) = q^2 / 12, the value of 1 / (2! 3!).
            double Teven = prod / (fact * fact * (k + 1));
            fact *= (k + 1);
            prod *= q;
            double Todd = prod / (fact * fact * (k + 2));
            sum += Teven - Todd;
            fact *= (k + 2);
            prod *= q;
        }
        return ((float) sum);
    }

    // demo
    public float FullApo(float u, float v) {
        double phase0 = u / (4.0 * sine_a2s);
        double sum_r = 0.0;
        double sum_i = 0.0;
        int NR = 200;
        double delta_rho = 1.0 / (NR - 1);
        double rho = 0.0;
        for (int i = 0; i < NR; i++) {
            double J = Bessel0(v * (float) rho) * rho;
            double phase1 = -u * rho * rho * 0.5;
            sum_r += Math.cos(phase1) * J;
            sum_i += Math.sin(phase1) * J;
            rho += delta_rho;
        }
        double q_r = Math.cos(phase0);
        double q_i = Math.sin(phase0);
        // Real and imaginary parts of the phasor plus the product of the phasor with the integral.
        double R = q_r + sum_r - q_i * sum_i;
        double I = q_r * sum_i + q_i * sum_r;
        return (float) (R * R + I * I);
    }

    // use airy disk for single molecular detection, 
    // a_psf normalized psf and returns a square array of dimension kernel_w
    private float[] make_PSF(float NA, float lambda, float pixel) {

        // Rayleigh resolution; with lambda 580 and NA 1.33 it is about 266 nm, making q about
        // 0.0144 per nm.
        float res = 0.61f * lambda / NA;
        // first zero of bessel function J_1
        float q = J1root1 / res;
        int i = 0;

        int halfw = 6;
        float I1[] = new float[kernel_w * kernel_w];
        int ind[] = new int[kernel_w * kernel_w];
        for (int x = 0; x < kernel_w; x++) {

            for (int y = 0; y < kernel_w; y++) {
                // rp = distance in pixels from center
                // r = distance in sample space
                float rp = (float) Math.sqrt((x - halfw) * (x - halfw) + (y - halfw) * (y - halfw));
                float r = rp * pixel;

                // calculate I_1
                float phase = r * q;

                // Keeps pixels whose phase is at most 7.0166, out to 7.0166 / 3.8317, about 1.83
                // times res; for 580 nm, NA 1.33 and 100 nm pixels that is about 4.87 pixels from
                // the centre.
                if (phase <= 7.0166f) {
                    float J = airy(phase);

                    I1[x + y * kernel_w] = J * J;
                    // ind lists the grid positions inside the cutoff, so the normalisation below
                    // leaves the zeroed outer pixels untouched.
                    ind[i++] = x + y * kernel_w;

                // keep track of the pixels inside the cutoff
                } else {
                    I1[x + y * kernel_w] = 0;
                }
            }
        }

        int N0 = i;

        float avg = 0.0f;
        for (i = 0; i < N0; i++) {
            avg += I1[ind[i]];
        }
        avg /= N0;

        for (i = 0; i < N0; i++) {
            I1[ind[i]] = (I1[ind[i]] - avg);
        }
        // normalize avg abs value
        float asum = 0.0f;
        for (i = 0; i < N0; i++) {
            asum += Math.abs(I1[ind[i]]);
        }
        for (i = 0; i < N0; i++) {
            I1[ind[i]] = I1[ind[i]] / asum;
        }


        return (I1);

    }

    //noralize avg of psf to zero and sum abs values to unity
    private void normalize_psf(float[] psf, int size) {

        float avg = 0.0f;
        for (int i = 0; i < size; i++) {
            avg += psf[i];
        }
        avg /= size;

        for (int i = 0; i < size; i++) {
            psf[i] -= avg;
        }
        // normalize avg abs value
        float asum = 0.0f;
        for (int i = 0; i < size; i++) {
            asum += Math.abs(psf[i]);
        }
        for (int i = 0; i < size; i++) {
            psf[i] /= asum;
        }


    }

    // use airy disk for single molecular detection, 
    // returns the psf size. The psf values follow a x,y parsing sequence, indecies are an equivalent list of x and y offsets
    private int make_PSF(float NA, float lambda, float pixel, float[] psf, int[] dx, int[] dy, int halfw) {

        float res = 0.61f * lambda / NA;
        // first zero of bessel function J_1
        final float q = J1root1 / res;
        int count = 0;

        for (int x = -halfw; x <= halfw; x++) {
            for (int y = -halfw; y <= halfw; y++) {
                // rp = distance in pixels from center
                // r = distance in sample space
                float rp = (float) Math.sqrt(x * x + y * y);
                float r = rp * pixel;

                // calculate I_1
                float phase = r * q;
                if (phase <= 7.0166f) {
                    double J = airy(phase);

                    psf[count] = (float) (J * J);
                    dx[count] = x;
                    dy[count] = y;
                    count++;

                }

            }
        }

        return (count);

    }

    // apo_psf 
    private float[] make_APO_PSF(float NA, float lambda, float pixel, float z) {

        // ignore z for now
        final float PI = 3.1415927f;
        // Axial coordinate for FullApo; it depends only on sine_a2s, n_oil and lambda, so every
        // pixel shares it.
        float u = sine_a2s * n_oil * 8.f * PI / lambda;

        int i = 0;
        int halfw = 6;
        float I1[] = new float[kernel_w * kernel_w];
        int ind[] = new int[kernel_w * kernel_w];
        for (int x = 0; x < kernel_w; x++) {

            for (int y = 0; y < kernel_w; y++) {
                // rp = distance in pixels from center
                // r = distance in sample space
                float rp = (float) Math.sqrt((x - halfw) * (x - halfw) + (y - halfw) * (y - halfw));
                float r = rp * pixel;

                float v = 2.f * PI / lambda * NA * r;

                I1[x + y * kernel_w] = FullApo(u, v);
                ind[i++] = x + y * kernel_w;

            }
        }

        int N0 = i;

        float avg = 0.0f;
        for (i = 0; i < N0; i++) {
            avg += I1[ind[i]];
        }
        avg /= N0;

        for (i = 0; i < N0; i++) {
            I1[ind[i]] = (I1[ind[i]] - avg);
        }
        // normalize avg abs value
        float asum = 0.0f;
        for (i = 0; i < N0; i++) {
            asum += Math.abs(I1[ind[i]]);
        }
        for (i = 0; i < N0; i++) {
            I1[ind[i]] = I1[ind[i]] / asum;
        }


        return (I1);

    }

    // use superposion of airy disks for dimer detection, 
    // dimer orientation determined by angle 
    // dimer separation determined by separation 
    // returns a normalized square array of dimension kernel_w
    private float[] dimeric_PSF(float NA, float lambda, float pixel, float angle, float separation) {

        float res = 0.61f * lambda / NA;
        float cs = (float) Math.cos(angle);
        float si = (float) Math.sin(angle);
        // offsets from center
        float cx = separation * 0.5f * cs;
        float cy = separation * 0.5f * si;
        // first zero of bessel function J_1
        float q = J1root1 / res;
        int i = 0;


        int halfw = 6;
        float I1[] = new float[kernel_w * kernel_w];
        int ind[] = new int[kernel_w * kernel_w];
        for (int x = 0; x < kernel_w; x++) {
            float xr = (x - halfw) * pixel;
            for (int y = 0; y < kernel_w; y++) {
                float yr = (y - halfw) * pixel;
                // distances in sample space from both centers
                float dx = xr - cx;
                float dy = yr - cy;
                float phase1 = q * (float) Math.sqrt(dx * dx + dy * dy);
                dx = xr + cx;
                dy = yr + cy;
                float phase2 = q * (float) Math.sqrt(dx * dx + dy * dy);

                boolean count = false;
                float J1, J2;
                if (phase1 <= 7.0166f) {
                    J1 = airy(phase1);
                    count = true;

                } else {
                    J1 = 0.f;
                }
                if (phase2 <= 7.0166f) {
                    J2 = airy(phase2);
                    count = true;

                } else {
                    J2 = 0.f;
                }
                I1[x + y * kernel_w] = J1 * J1 + J2 * J2;

                // keep track of the pixels inside the cutoff of either spot
                if (count) {
                    ind[i++] = x + y * kernel_w;
                }
            }
        }
        int N0 = i;

        float avg = 0.0f;
        for (i = 0; i < N0; i++) {
            avg += I1[ind[i]];
        }
        avg /= N0;

        for (i = 0; i < N0; i++) {
            I1[ind[i]] = (I1[ind[i]] - avg);
        }
        // normalize avg abs value
        float asum = 0.0f;
        for (i = 0; i < N0; i++) {
            asum += Math.abs(I1[ind[i]]);
        }
        for (i = 0; i < N0; i++) {
            I1[ind[i]] = I1[ind[i]] / asum;
        }

        return (I1);

    }

    // use superposion of airy disks for dimer detection, 
    // dimer orientation determined by angle, 
    // dimer separation determined by separation, 
    // returns the psf size. 
    // The psf values follow a x,y parsing sequence, indecies are an equivalent list of x and y offsets
    private int make_dimeric_PSF(float NA, float lambda, float pixel, float angle, float separation, float dimer_psf[], int offsetx[], int offsety[], int halfw) {

        float res = 0.61f * lambda / NA;
        float cs = (float) Math.cos(angle);
        float si = (float) Math.sin(angle);
        // offsets from center
        float cx = separation * 0.5f * cs;
        float cy = separation * 0.5f * si;
        // first zero of bessel function J_1
        float q = J1root1 / res;
        int i = 0;

        int psf_w = 2 * halfw + 1;


        for (int x = 0; x < psf_w; x++) {
            float xr = (x - halfw) * pixel;
            for (int y = 0; y < psf_w; y++) {
                float yr = (y - halfw) * pixel;
                // distances in sample space from both centers
                float dx = xr - cx;
                float dy = yr - cy;
                float phase1 = q * (float) Math.sqrt(dx * dx + dy * dy);
                dx = xr + cx;
                dy = yr + cy;
                float phase2 = q * (float) Math.sqrt(dx * dx + dy * dy);

                boolean count = false;
                float J1, J2;
                if (phase1 <= 7.0166f) {
                    J1 = airy(phase1);
                    count = true;

                } else {
                    J1 = 0.f;
                }
                if (phase2 <= 7.0166f) {
                    J2 = airy(phase2);
                    count = true;

                } else {
                    J2 = 0.f;
                }
                float value = J1 * J1 + J2 * J2;

                // keep track of the pixels inside the cutoff of either spot
                if (count) {
                    dimer_psf[i] = value;
                    offsetx[i] = x - halfw;
                    offsety[i] = y - halfw;

                    i++;
                }
            }
        }


        return (i);

    }

    // returns sum of psf, sum of squared psf and the amplitude scale factor in array[0], array[1], array[2]
    private double[] calc_sigma_psf(float[] psf, int size) {
        double array[] = new double[3];
        double sigmaY = 0.f;
        double sigmaY2 = 0.f;

        for (int i = 0; i < size; i++) {

            sigmaY += psf[i];
            sigmaY2 += psf[i] * psf[i];


        }
        double a_scale = 1./(sigmaY2 - sigmaY * sigmaY / size);
        array[0] = sigmaY;
        array[1] = sigmaY2;
        array[2] = a_scale;

        return (array);
    }
    // MinimumError() minimizes the Euclidean distance between the psf and the image around each pixel
    // by fitting an amplitude and an offset:
    // SUM Omega[a*kernel(idx) + b - I(idx)]^2 --> min
    // a == amplitude, b == offset, both kept non-negative
    // the residual error replaces the image values

    private void MinimumError(float[] imagef, float[] amp_map, float[] offset_map, int img_width, int img_height, float[] psf, int[] psf_dx, int[] psf_dy, int psf_size, int psf_halfw) {

        //PSF residual conditions
        double array[] = calc_sigma_psf(psf, psf_size);
        double sigmaY = array[0];
        double sigmaY2 = array[1];
        double a_scale = array[2];

        float[] err_map = new float[img_width * img_height];

        for (int x = psf_halfw; x < img_width - psf_halfw; x++) {
            for (int y = psf_halfw; y < img_height - psf_halfw; y++) {
                int p = x + y * img_width;

                // Per pixel, the sums of the patch values, their squares and their products with
                // the kernel are all the closed-form fit needs.
                double sigmaXY = 0.0, sigmaX = 0.0, sigmaX2 = 0.0;
                for (int i = 0; i < psf_size; i++) {
                    int x1 = x + psf_dx[i];
                    int y1 = y + psf_dy[i];
                    double mi = imagef[x1 + y1 * img_width];
                    double dy = psf[i];
                    sigmaX += mi;
                    sigmaX2 += mi * mi;
                    sigmaXY += dy * mi;
                }



                // try to minimize a-weighted difference
                double lxy = sigmaXY-sigmaX*sigmaY / psf_size;
                double amp = lxy * a_scale;
                double o = (sigmaX - amp *sigmaY) / psf_size;
                double err, aa, oo, err0, err1, aaa, ooo;
                err = 0.0;
                // When the free fit gives a negative amplitude or offset, two constrained fits are
                // compared: amplitude 0 with the offset at the patch mean clamped at 0, or offset
                // 0 with amplitude SXY / SY2 clamped at 0; the smaller residual wins.
                if (amp < 0.0 || o < 0.0) {
                    aa = 0.0f;
                    oo = sigmaX / psf_size;
                    if (oo < 0.) {
                        oo = 0.0f;
                    }
                    err0 = psf_size*oo*oo+sigmaX2 - 2.0*oo*sigmaX;
                    ooo = 0.0f;
                    aaa = sigmaXY / sigmaY2;
                    if (aaa < 0.0) {
                        aaa = 0.0f;
                    }
                    err1 = aaa * aaa * sigmaY2 + sigmaX2-2.0*aaa*sigmaXY;
                    if (err0 < err1) {
                        amp = aa;
                        o = oo;
                        err = err0;
                    } else {
                        amp = aaa;
                        o = ooo;
                        err = err1;
                    }

                } else {
                    // Expanded sum of (amp * kernel + o - patch)^2 over the kernel pixels, using
                    // only the precomputed sums.
                    err = amp * amp * sigmaY2 + psf_size*o*o+sigmaX2 + 2.0*amp*o*sigmaY 
                            - 2.0*amp*sigmaXY - 2.0*o*sigmaX;
                }
                amp_map[p] = (float) (amp);
                err_map[p] = (float) (err);
                offset_map[p] = (float) (o);
            }
        }

        // The residual replaces the input only after every pixel is fitted, since each patch reads
        // neighbours that would otherwise already be overwritten.
        System.arraycopy(err_map, 0, imagef, 0, img_width * img_height);
        err_map = null;
        array = null;

    }

    // run minimum error detection on each channel and slice,
    // builds the enhance, amplitude and offset stacks
    private CompositeImage convolve_multi(ImagePlus experiment) {

        ImageStack exp_stack = experiment.getStack();
        // Image dimensions
        int depth = exp_stack.getSize();
        int w = exp_stack.getWidth();
        int h = exp_stack.getHeight();
        // Slices per channel by integer division; for example 60 slices with 3 channels gives 20,
        // then the cap cuts that to 4 by default.
        int sliceN = depth / channels_orig;
        if (sliceN > slices_cap) {
            sliceN = slices_cap;
            depth = slices_cap * channels_used;
        }
        experiment.getDimensions();
        ImageStack offset_stack = new ImageStack(w, h); // output processors should be identical
        // note that the core stack has one extra row compared to the other image stacks

        ImageStack core_stack = new ImageStack(w, h + 1);
        ImageStack amp_stack = new ImageStack(w, h); // output processors should be identical

        float[] core = new float[w * h];
        float[] min_amp_map = new float[w * h];
        float[] amp_map = new float[w * h];
        float[] min_offset_map = new float[w * h];
        float[] offset_map = new float[w * h];

        depth = sliceN * channels_used;
        // Output slices interleave channels the same way as the input, so slice s = zs *
        // channels_used + channel + 1 in all three stacks.
        for (int i = 0; i < depth; i++) {
            // output image stack has same dimensions as input image stack, could share  
            ImageProcessor slicef = new FloatProcessor(w, h);
            FloatProcessor resb;
            offset_stack.addSlice(null, slicef);
            resb = new FloatProcessor(w, h + 1);
            core_stack.addSlice("mask", resb);
            FloatProcessor ampf = new FloatProcessor(w, h);
            amp_stack.addSlice("amplitude", ampf);

        }

        int psf_halfw = 6;
        for (int channel = 0; channel < channels_used; channel++) {
            // Rebuilt for each channel because the Airy radius depends on that channel's
            // wavelength.
            kernel_psf_size = make_PSF(NA, lambdas[channel], lattice, kernel, kernel_dx, kernel_dy, psf_halfw);
            if (dimer_on[channel]) {
                for (int a = 0; a < angles; a++) {
                    for (int s = 0; s < separations; s++) {
                        // Angles span [0, pi) in equal steps, 20 degrees each for 9 angles, since
                        // a dimer rotated by pi is the same; separations step up to
                        // max_separation, 32.5, 65, 97.5 and 130 nm for 4 steps of 130.
                        float angle = a * (float) Math.PI / angles;
                        float space = (s + 1) * max_separation / separations;
                        int ias = a + s * angles;

                        kernels_psf_size[ias] = make_dimeric_PSF(NA, lambdas[channel], lattice, angle, space, kernels[ias], kernels_dx[ias], kernels_dy[ias], psf_halfw);

                    }
                }
            }

            // note slices and frames are controlled together 

            for (int zs = 0; zs < sliceN; zs++) {
                float[] pixels;
                // note ImageStack slices are indexed from 1, multi-channel images are interleaved
                ImageProcessor slice = exp_stack.getProcessor(zs * channels_orig + channel + 1);
                int s = zs * channels_used + channel + 1;
                ImageProcessor slicef = offset_stack.getProcessor(s);
                // The offset slice first receives a copy of the input, so the fit can work in
                // place on its pixel array.
                for ( int x = 0; x < w; x++) {
                    for ( int y = 0; y < h; y++) {
                        slicef.setf(x, y, slice.getf(x, y));
                        amp_map[x + y * w] = 0.f;
                        offset_map[x + y * w] = 0.f;
                    }
                }

                if (!dimer_on[channel]) {
                    // getPixels gives the processor's own array, so the fit's residual, and later
                    // the offset map, land directly in the offset stack.
                    pixels = (float[]) slicef.getPixels();
                    if (gpu_on){
                    gpu_instance.MinimumErrorGPU(pixels, min_amp_map, min_offset_map, w, h, kernel, kernel_dx, kernel_dy, kernel_psf_size, psf_halfw);
                    }
                    else{
                    MinimumError(pixels, min_amp_map, min_offset_map, w, h,  
                            kernel, kernel_dx, kernel_dy, kernel_psf_size, psf_halfw);
                    }
                    for (int i = 0; i < w * h; i++) {
                        core[i] = 0.f;
                    }
                } else {

                    // Copy taken before the single-spot fit overwrites the slice, so every dimer
                    // kernel is fitted against the raw image.
                    float[] orig_slice = (float[]) slicef.getPixelsCopy();

                    pixels = (float[]) slicef.getPixels();
                    if (gpu_on){
                    gpu_instance.MinimumErrorGPU(pixels, min_amp_map, min_offset_map, w, h, kernel, kernel_dx, kernel_dy, kernel_psf_size, psf_halfw);
                    }
                    else{
                    MinimumError(pixels, min_amp_map, min_offset_map, w, h,  
                            kernel, kernel_dx, kernel_dy, kernel_psf_size, psf_halfw);
                    }
                    // keep the fit of least error among the single molecule and the dimeric kernels
                    for (int ias = 0; ias < angles * separations; ias++) {
                        float[] dimer_pixels = orig_slice.clone();
                        if (gpu_on){
                        gpu_instance.MinimumErrorGPU(dimer_pixels, amp_map, offset_map, w, h, kernels[ias], kernels_dx[ias], kernels_dy[ias], kernels_psf_size[ias], psf_halfw);
                        }
                        else{
                        MinimumError(dimer_pixels, amp_map, offset_map, w, h,
                                kernels[ias], kernels_dx[ias], kernels_dy[ias], kernels_psf_size[ias], psf_halfw);
                        }
                        // Keeps per pixel the kernel with the smallest residual, with that
                        // kernel's amplitude and offset, so single spot and dimers compete pixel
                        // by pixel.
                        for (int i = 0; i < w * h; i++) {
                            if (dimer_pixels[i] < pixels[i]) {
                                pixels[i] = dimer_pixels[i];
                                min_amp_map[i] = amp_map[i];
                                min_offset_map[i] = offset_map[i];
                            }
                        }
                    }

                    for (int i = 0; i < w * h; i++) {
                        core[i] = 0.f;
                    }
                }

                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        int p = x + y * w;
                        float e = pixels[p];
                        // Enhance value is amplitude over root residual error; a zero error, as on
                        // the untouched border, yields 0 instead of a division by zero.
                        if (e > 0.f) {
                            core[p] = (float) (min_amp_map[p] / Math.sqrt(e));
                        } else {
                            core[p] = 0.f;
                        }


                    }

                }
                // move offset background to image
                System.arraycopy(min_offset_map, 0, pixels, 0, w * h);

                // Only rows 0 to h - 1 are written; the extra row stays free for the watermark.
                FloatProcessor resb = (FloatProcessor) core_stack.getProcessor(s);
                FloatProcessor ampf = (FloatProcessor) amp_stack.getProcessor(s);

                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        int i = x + w * y;
                        resb.setf(x, y, core[i]);
                        ampf.setf(x, y, min_amp_map[i]);
                    }
                }

                IJ.showProgress(((double) (zs + 1)) / sliceN);

            }
        }
        results = new ImagePlus("enhance_" + output_name, core_stack);
        results.setOpenAsHyperStack(true);
        // Channels first and slices second, so the hyperstack viewer shows channels_used channels
        // by sliceN slices with one frame.
        results.setDimensions(channels_used, sliceN, 1);
        CompositeImage resultsC = new CompositeImage(results);
        // must set dimensions before calling show() in order to operate stack slice selector
        resultsC.show();
        core_image_id = resultsC.getID();


        results_amp = new ImagePlus("amplitude_" + output_name, amp_stack);
        results_amp.setOpenAsHyperStack(true);
        results_amp.setDimensions(channels_used, sliceN, 1);
        CompositeImage resultsA = new CompositeImage(results_amp);
        resultsA.show();
        amp_image_id = resultsA.getID();

        ImagePlus output = new ImagePlus("offset_" + output_name, offset_stack);
        output.setOpenAsHyperStack(true);
        output.setDimensions(channels_used, sliceN, 1);
        CompositeImage outputC = new CompositeImage(output);
        offset_image_id = outputC.getID();

        // Runs after all channels, so the checksum reads the offset of the first channel's first
        // slice.
        WaterMark(core_stack, offset_stack);

        return outputC;

    } // convolve



    /**
     * Returns the first index below len where s holds a string equal to e, or -1; e must not be
     * null.
     */
    int indexof(String[] s, int len, String e) {

        int index = -1;

        for (int i = 0; i < len; i++) {
            if (e.equals(s[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Collects every user input into the shared fields and returns false on cancel, no open image
     * or an unknown choice. The getNext calls must follow the order in which the fields were
     * added, because GenericDialog returns values in that order.
     */
    boolean showDialog() {

        int[] wList = WindowManager.getIDList();

        if (wList == null || wList.length < 1) {
            IJ.showMessage("DETECTOR", "1 channel time series and a PSF are required");
            return false;
        }
        int wlistlen = wList.length;
        String[] titles = new String[ wList.length];


        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            // Windows whose image is gone get an empty title so the choice list stays aligned with
            // wList.
            titles[i] = (imp != null) ? imp.getTitle()
                    : "";
        }
        GenericDialog gd = new GenericDialog("SINGLE MOLECULE AND DIMER DETECTION");
        // get name of channel stack
        gd.addMessage("--- channels");
        gd.addChoice("Mulitple channels time series", titles, titles[0]);
        String[] channelN = {"1", "2", "3", "4"};
        gd.addChoice("amount of channels used", channelN, channelN[channels_used - 1]);
        gd.addNumericField("channel1 emission wavelength in nm", lambdas[0], 0);
        gd.addNumericField("channel2 emission wavelength in nm", lambdas[1], 0);
        gd.addNumericField("channel3 emission wavelength in nm", lambdas[2], 0);
        gd.addNumericField("channel4 emission wavelength in nm", lambdas[3], 0);
        gd.addNumericField("useful NA of lens", NA, 2);
        gd.addNumericField("pixel lattice in nm:", lattice, 1);

        gd.addMessage("--- search for dimers in channel");
        String[] ch_select = {"ch1", "ch2", "ch3", "ch4"};
        gd.addCheckboxGroup(1, 4, ch_select, dimer_on);

        gd.addMessage("--- process control");
        gd.addNumericField("limit # of frames:", slices_cap, 0);
        gd.addCheckbox("using GPU?", gpu_on);

        gd.showDialog();

        if (gd.wasCanceled()) {
            return false;
        }
        String choice_name1 = gd.getNextChoice();
        experiment = WindowManager.getImage(choice_name1);
        // The chosen title maps back to its window ID by position in titles, which matches wList.
        int index1 = indexof(titles, wlistlen, choice_name1);
        if (index1 < 0) {
            IJ.showMessage("DETECTOR", "selected image doesn't exsist:" + choice_name1);
            return false;
        }
        origin_image_id = wList[index1];
        String choice_name2 = gd.getNextChoice();
        // Position in {"1", "2", "3", "4"} plus one gives the channel count, so choice "2" becomes
        // 2.
        int index2 = indexof(channelN, max_channels, choice_name2);
        if (index2 < 0) {
            IJ.showMessage("DETECTOR", "selected channel doesn't exsist:" + choice_name2);
            return false;
        }
        channels_used = index2 + 1;

        lambdas[0] = (float) gd.getNextNumber();
        lambdas[1] = (float) gd.getNextNumber();
        lambdas[2] = (float) gd.getNextNumber();
        lambdas[3] = (float) gd.getNextNumber();


        NA = (float) gd.getNextNumber();
        lattice = (float) gd.getNextNumber();

        dimer_on[0] = gd.getNextBoolean();
        dimer_on[1] = gd.getNextBoolean();
        dimer_on[2] = gd.getNextBoolean();
        dimer_on[3] = gd.getNextBoolean();

        output_name = experiment.getShortTitle();

        slices_cap = (int) gd.getNextNumber();


        gpu_on = gd.getNextBoolean();
        return true;
    }

    void error() {
        IJ.showMessage("sm detection", "this plugin requires an image stack");
    }

    /**
     * Splits v into big-endian bytes; the top byte is cast to byte and so keeps its sign, for
     * example 258 gives {0, 0, 1, 2} and 0x80000001 gives {-128, 0, 0, 1}.
     */
    int[] Int2Byte(int v) {
        int b[] = new int[4];

        b[0] = (byte) (v >>> 24);
        b[1] = (byte) ((v >>> 16) & 0xFF);
        b[2] = (byte) ((v >>> 8) & 0xFF);
        b[3] = (byte) (v & 0xFF);

        return (b);
    }

    /**
     * Inverse of Int2Byte; shifting the signed top byte left by 24 restores the sign bit, so
     * {-128, 0, 0, 1} returns 0x80000001.
     */
    int Byte2Int(int[] b) {
        int v = (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);

        return (v);
    }

    /**
     * Writes 17 values into columns 0 to 16 of the bottom row of the first slice of S, which is
     * the extra row of the enhance stack, along with a checksum of the first slice of O.
     */
    void WaterMark(ImageStack S, ImageStack O) {

        final int watermark_ver0 = 11773;

        // original file check
        int w0 = O.getWidth();
        int h0 = O.getHeight();
        FloatProcessor F1 = (FloatProcessor) O.getProcessor(1);

        float sum = 0.0f;

        for (int x = 0; x < w0; x++) {
            for (int y = 0; y < h0; y++) {
                sum += F1.getf(x, y);

            }
        }
        // Truncates the float sum and keeps its low 16 bits; a sum of 70000.7 becomes 70000, then
        // 70000 & 0xFFFF = 4464.
        int intsum = (int) sum;
        intsum = intsum & 0xFFFF; // keep only the low 2 bytes of the checksum

        int w = S.getWidth();
        int h = S.getHeight();

        // Needs more than 20 columns to hold the 17 stored values; narrower images get only a
        // warning.
        if (w > 20) {
            FloatProcessor P = (FloatProcessor) S.getProcessor(1);
            P.setf(0, h - 1, angles);
            P.setf(1, h - 1, separations);
            P.setf(2, h - 1, channels_used);
            P.setf(3, h - 1, max_separation);
            P.setf(4, h - 1, lambdas[0]);
            P.setf(5, h - 1, lambdas[1]);
            P.setf(6, h - 1, lambdas[2]);
            P.setf(7, h - 1, lambdas[3]);
            P.setf(8, h - 1, intsum);
            P.setf(9, h - 1, NA);
            P.setf(10, h - 1, lattice);
            P.setf(11, h - 1, watermark_ver0);
            int[] dimeron_byte = {0, 0, 0, 0};
            // One bit per channel, ch1 = 1 up to ch4 = 8, summed into a mask; the default {false,
            // true, false, false} stores 2.
            dimeron_byte[0] = dimer_on[0] ? 0x1 : 0;
            dimeron_byte[1] = dimer_on[1] ? 0x2 : 0;
            dimeron_byte[2] = dimer_on[2] ? 0x4 : 0;
            dimeron_byte[3] = dimer_on[3] ? 0x8 : 0;
            int dimeron = dimeron_byte[0] + dimeron_byte[1] + dimeron_byte[2] + dimeron_byte[3];
            P.setf(12, h - 1, dimeron);
            P.setf(13, h - 1, core_image_id);
            P.setf(14, h - 1, amp_image_id);
            P.setf(15, h - 1, offset_image_id);
            P.setf(16, h - 1, origin_image_id);


        } else {
            IJ.showMessage("warning image is too small to be watermarked");
        }

        return;
    }
}
