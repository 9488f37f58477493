/*
 * Copies a native GPU library and its CUDA runtime from bundled resources into the folder this
 * class was loaded from, only on 64-bit Windows or macOS. run picks platform file names, resolves
 * the class's code-source location, falling back to the working directory when that is not a
 * folder such as a jar, and calls checkLibrays for the library and, only if that succeeded, for
 * the runtime. checkLibrays copies when the target is missing or its path differs from the
 * resource path; copyFile streams the resource in 4 KB blocks.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

public class sm_update_GPU_libraries implements PlugIn {
	
	protected static final String resoucefolder = "/sm_library/";
	protected static final String libray_name = "MinimumErrorGPU";
	protected static final String librayfnameMacOSX = "lib" + libray_name + ".dylib";
	protected static final String cudafname64MacOSX = "libcudart.dylib";
	
	protected static String librayfname = libray_name + ".dll";
	protected static String cudafname64 = "cudart64_40_17.dll";

	public void run(String arg){
		if(IJ.is64Bit()	&& !IJ.isLinux())
		{
			if(IJ.isMacOSX())
			{
				// These names are static, so once switched the macOS names stay for the rest of
				// the session.
				librayfname = librayfnameMacOSX;
				cudafname64 = cudafname64MacOSX;
			}
			//get the current root folder of this class
			File classpathRoot = new File(URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString()));
			if(!classpathRoot.isDirectory()){
				classpathRoot = new File(".");
			}
			String rootfolder = classpathRoot.getAbsolutePath();

			String newlibrayfname = rootfolder + "/" + librayfname;
			boolean suc_load_dll = checkLibrays(newlibrayfname, resoucefolder + librayfname);

			if(suc_load_dll){
				String newcudafname64 = rootfolder + "/" + cudafname64;
				suc_load_dll = checkLibrays(newcudafname64, resoucefolder + cudafname64);
			}
		}
		else
		{
			IJ.showMessage("Only support 64-bit OS(Windows or MacOSX)");
			
		}
	}
	
	public void copyFile(String source, String dest) throws Exception{	
	
		// A leading slash resolves the resource from the classpath root; a missing resource
		// throws, which checkLibrays turns into a false result.
		InputStream stream = this.getClass().getResourceAsStream(source);
		if(stream == null)
		{
			throw new Exception("the inputstream is null.");
		}
		OutputStream resStreamOut = null;
		byte[] buffer = new byte[4096];
		try {
			resStreamOut = new FileOutputStream(new File(dest));
			if(resStreamOut == null)
				IJ.log("resStreamOut is null");
			//copy to the file
			long totalBytes = 0;
			int readBytes;
	        // read returns -1 at end of stream, which ends the loop.
	        do {
	            readBytes = stream.read(buffer);
	            if (readBytes > 0) {
	                resStreamOut.write(buffer, 0, readBytes);
	                totalBytes += readBytes;
	            }
	        } while (readBytes > 0);
			IJ.log("copy " + totalBytes + " Bytes");
			resStreamOut.close();
			stream.close();
			
		} catch (Exception e1) {
			e1.printStackTrace();
			IJ.log(e1.getMessage());
			if(resStreamOut != null)
				resStreamOut.close();
			if(stream != null)
				stream.close();
			throw e1;
		} 
	}
	
	public boolean checkLibrays(String newfname, String fname)
	{
		boolean suc = true;
		try{
			File newDir = new File(newfname);
			if(!newDir.exists())
			{
				IJ.log("libray is missing");
				IJ.log("Extracting \"" + fname + " to " + newfname);
				copyFile(fname, newfname);
				IJ.log("Extracting is successful");
			}
			else
			{
				String path_abs = ""; 
				//get the input file path
				try {
					// If the resource is absent the exception is caught here and path_abs stays
					// empty, so the comparison below fails and copyFile is attempted.
					URL url = this.getClass().getResource(fname);
					path_abs = url.getFile(); //the file path in jar file
				} catch (Exception e)
				{
					IJ.log("the software is running in the jar file as a Plugin");
				}
				
				File oldDir = new File(path_abs);
				// File.equals compares path names, not file contents.
				if(!newDir.equals(oldDir)){
					IJ.log("updating libray from jar file");
					IJ.log("Extracting \"" + fname + " to " + newfname);
					copyFile(fname, newfname);
					IJ.log("Extracting is successful");
				}
				else
				{
					IJ.log("There is no need to update " + fname);
					
					IJ.log("source=" + path_abs);
					IJ.log("dest=" + newfname);
				}	
			}
		}catch (Exception e1)
		{
			// Any failure returns false, which makes run skip the runtime copy.
			suc = false;
			String msg = e1.getMessage();
			if(msg == null || msg.equals("")) msg = ""+e1;
			IJ.log(msg+"\n Extracting the dll files is not successful");
			IJ.log("The ImageJ may need to be restarted, after that try to update the libiraies once again.");
		}
		return suc;
	}
}
