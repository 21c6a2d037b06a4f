/*
 * Converts every file in the IN/ directory into OME-TIFF or PNG files under OUT/, reading pixels
 * and metadata through Bio-Formats. main first calls readSettings, which sets the static savemode
 * and stackmode fields from settings.txt. main then makes one OUT/ subdirectory per input entry
 * and calls one of six save methods chosen by that pair of modes. Each save method opens the input
 * through an ImageReader wrapped in a ChannelSeparator and walks every series. For each series it
 * rewrites the pixel sizes in the reader's own metadata store before giving that store to a
 * writer, so the writer sees the shape of the output rather than of the input. The static
 * collectmetaorig and filtermeta flags configure every reader, and progress with Round prints the
 * per-plane progress line.
 */
package aldevan;

import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import loci.common.services.ServiceFactory;
import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.in.DefaultMetadataOptions;
import loci.formats.in.MetadataLevel;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.out.APNGWriter;
import loci.formats.out.OMETiffWriter;
import loci.formats.services.OMEXMLService;

import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/**
 * Settings live in static fields, so the modes read once by readSettings are seen by main and by
 * every save method for the rest of the run.
 */
public class Main {

    private static boolean imageopen=false;
    private static String filename="";
    private static boolean collectmeta=true;
    /**
     * Passed to setOriginalMetadataPopulated on every reader; with false, the format's original
     * key/value metadata is not copied into the OME store.
     */
    private static boolean collectmetaorig=false;
    /**
     * Passed to setMetadataFiltered on every reader before setId.
     */
    private static boolean filtermeta=false;
    /**
     * Stays 0 until readSettings finds the key savemode: followed by TIFF (set to 1) or PNG (set
     * to 2). main converts nothing while it is 0.
     */
    private static int savemode=0;
    /**
     * A TIFF stackmode (1-4) only runs with savemode 1, and a PNG stackmode (5-6) only with
     * savemode 2. Any other pairing matches no branch in main, so each input only gets an empty
     * OUT/ subdirectory.
     */
    private static int stackmode=0; //1=singletiffs 2=zstack tiff 3=zc zstack tiff 4=zct zstack tiff 5=png single channel 6=png multichannel

    /**
     * Prints (i+1)/size as a percentage rounded to two places, starting with carriage returns so
     * each call overwrites the same console line. For example, i=4 and size=8 print 62.5 %. A
     * newline follows only when the rounded figure is exactly 100, which happens when i+1 reaches
     * size. Callers pass a zero-based counter, which is why 1 is added.
     */
    public static void progress(int i,int size) {// print loop progress
        float prog=(((float)(i+1)/size)*100);
        prog=Round(prog,2);
        System.out.print("\r"+"\r"+"      Progress = "+prog+" %");
        if(prog==100){System.out.println("\n");}
    }
    /**
     * Rounds to Rpl decimals by scaling by 10^Rpl, rounding to the nearest int with
     * Math.round(float), and dividing back. For example, 66.666664 with Rpl=2 scales to 6666.6665,
     * rounds to 6667 and returns 66.67. Math.round(float) returns an int, so scaled values beyond
     * the int range clamp to its limits.
     */
    public static float Round(float Rval, int Rpl) {
        float p = (float)Math.pow(10,Rpl);
        Rval = Rval * p;
        return Math.round(Rval)/p;
    }

    
     //Save All Images of Current Dataset (ex: .ims) to OME-TIFF
    public static void saveImageToOMETIFF(String in_fn, String out_dn) throws Exception
    {              
        // Only an empty string is rejected here; a null name throws NullPointerException at
        // length().
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        // The OME-XML service creates an empty OME metadata object. The reader fills it during
        // setId, and the same object is later handed to each writer.
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        // The candidate reader classes come from a list named readers.txt, and ImageReader tries
        // only those classes when it detects the input format.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);            
        IFormatReader myimagereader = new ImageReader(defaultClasses);
                            
        //Set Metadata
        myimagereader.setMetadataOptions(new DefaultMetadataOptions(MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        // The store must be attached before setId, because setId is where the reader fills it;
        // attaching it afterwards would leave it empty.
        myimagereader.setMetadataStore(metadata);                            
        // ChannelSeparator splits multi-sample pixels into separate planes. getIndex(z,c,t) then
        // addresses a single channel, and openBytes returns that channel's bytes alone.
        myimagereader = new ChannelSeparator(myimagereader);
        // Unlike the stack variants, this method lets open failures propagate. Since main also
        // declares throws Exception, a file that cannot be read stops the whole batch here.
        myimagereader.setId(in_fn);

        //Get Metadata
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore
        // The cast holds because the OME-XML metadata object is both a MetadataStore and a
        // MetadataRetrieve, so reading and rewriting go through the same object.
        MetadataRetrieve metaretrieve=(MetadataRetrieve)metarestore;
         
        //FILENAME
        String infilname=null;
        // Only '/' counts as a separator. main always passes "IN/"+name, so the slash is found and
        // the bare file name remains.
        int index=in_fn.lastIndexOf("/");
        if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
        else{infilname=in_fn;}
        // Dots become underscores, so "cells.ims" turns into "cells_ims" in every output name
        // below.
        infilname=infilname.replace('.','_');
            
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount()+"\n");

        // A file can hold several independent images (series); each one is converted with its own
        // dimensions and its own output names.
        int series=myimagereader.getSeriesCount();
        for (int s = 0; s < series; s++)
        {                  
            // Counts the planes written in this series and drives the progress line; it restarts
            // at 0 for every series.
            int i=0;                                            
            // setSeries decides which image the later calls to getImageCount, getDimensionOrder,
            // getIndex and openBytes refer to, so it must come before them.
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            // Only one- and two-digit numbers are padded. s=7 gives S007, s=42 gives S042, and
            // s=123 gives S123.
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            // The reader's plane count for the selected series, used only as the progress
            // denominator.
            int numbimgs=myimagereader.getImageCount();
            // Sizes are read from the metadata at index s, which matches the series selected
            // above; getValue unwraps the PositiveInteger into an int.
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            // A physical size the file does not record comes back null. String concatenation then
            // prints and writes it as "null".
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();
                                                                                                                                  
            System.out.println("    Series: Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions                 
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            // Planes are visited T, then Z, then C, and every plane becomes its own one-plane
            // file.
            for (int t = 0; t < tres; t++)
            {
               System.out.println("Timepoint: "+t+" of "+tres);

               // Same zero-padding as the series number: t=9 gives 009 and t=123 stays 123. This
               // keeps names sorting correctly up to 999.
               int tdigits=Integer.toString(t).length();
               String tnumb=Integer.toString(t);
               if(tdigits==1){tnumb="00"+tnumb;}
               else if(tdigits==2){tnumb="0"+tnumb;}                  

               // out_dn already ends in '/' as main builds it, so this yields for example
               // OUT/cells_ims/S000_T002/.
               String timeoutdirname=out_dn+snumb+"_T"+tnumb+"/";                                        
               new File(timeoutdirname).mkdir(); // one directory per timepoint

               for (int z = 0; z < zres; z++)
               {
                  int zdigits=Integer.toString(z).length();
                  String znumb=Integer.toString(z);
                  if(zdigits==1){znumb="00"+znumb;}
                  else if(zdigits==2){znumb="0"+znumb;}                                                                              

                  //PROGRESS
                  progress(i,numbimgs);

                  for (int c = 0; c < cres; c++)
                  {                  
                     int cdigits=Integer.toString(c).length();
                     String cnumb=Integer.toString(c);
                     if(cdigits==1){cnumb="00"+cnumb;}
                     else if(cdigits==2){cnumb="0"+cnumb;}                  

                     // One subdirectory per channel inside each timepoint directory, for example
                     // S000_T002/C001/.
                     String channeloutdirname=timeoutdirname+"C"+cnumb+"/";                                                                            
                     // mkdir creates only the last path level. It returns false without throwing
                     // when the directory already exists, which happens on every z after the
                     // first.
                     new File(channeloutdirname).mkdir(); 

                     // For example, s=0, t=2, z=5, c=1 on cells.ims give
                     // S000_T002/C001/cells_ims_T002_Z005_C001.tif under out_dn; the series number
                     // appears only in the directory name.
                     String savefilename=channeloutdirname+infilname+"_T"+tnumb+"_Z"+znumb+"_C"+cnumb;
                     savefilename+=".tif";

                     byte[] imagebytes;
                     // getIndex maps (z,c,t) to the reader's plane number using the file's own
                     // dimension order, so the loop order here does not need to match it.
                     imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));

                     if(z==0){//only need at first z
                        // Both text files get the same three lines, "x ", "y " and "z " followed
                        // by the physical sizes. They are rewritten for every timepoint and
                        // channel, since each pair has its own directory.
                        FileWriter fstream = new FileWriter(channeloutdirname+"voxelscale.txt");
                        BufferedWriter out = new BufferedWriter(fstream);//write                
                        out.write("x "+xsize);
                        out.newLine();
                        out.write("y "+ysize);
                        out.newLine();
                        out.write("z "+zsize);
                        out.newLine();
                        out.close();

                        FileWriter fstream1 = new FileWriter(channeloutdirname+"voxelspacing.txt");
                        BufferedWriter out1 = new BufferedWriter(fstream1);//write                
                        out1.write("x "+xsize);
                        out1.newLine();
                        out1.write("y "+ysize);
                        out1.newLine();
                        out1.write("z "+zsize);
                        out1.newLine();
                        out1.close();
                     }

                     // The shared store is rewritten to describe a single X-by-Y plane with Z, C
                     // and T all set to 1. The writer then expects exactly the one plane saved
                     // below. The physical sizes are copied back in with it.
                     metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
                     metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
                     metarestore.setPixelsSizeZ(new PositiveInteger(1),0); // reset to be single z
                     metarestore.setPixelsSizeC(new PositiveInteger(1),0); // reset to be single c
                     metarestore.setPixelsSizeT(new PositiveInteger(1),0); // reset to be single t
                     metarestore.setPixelsPhysicalSizeX(xsize, 0);
                     metarestore.setPixelsPhysicalSizeY(ysize, 0);
                     metarestore.setPixelsPhysicalSizeZ(zsize, 0);
                                                                                                 
                     //SAVE IMAGE TO OME-TIFF
                     OMETiffWriter ometiffwriter = new OMETiffWriter();
                     // The writer takes its image shape and pixel type from this store, so the
                     // store must be set before setId opens the output file.
                     ometiffwriter.setMetadataRetrieve((MetadataRetrieve)metarestore); 
                     ometiffwriter.setId(savefilename);
                     // Plane 0 is the only plane in the file. close finishes it before the next
                     // plane creates a new writer.
                     ometiffwriter.saveBytes(0,imagebytes);
                     ometiffwriter.close();

                     i++;
                  }
              }
          }                              
        } 
        // The reader is closed only after every series has been written.
        myimagereader.close();
    }    
    
     //Save All Images of Current Dataset (ex: .ims) to OME-TIFF
    public static void saveImageToOMETIFF_Zstack(String in_fn, String out_dn) throws Exception
    {              
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);            
        // The file name is printed before any reading, so a failed open can be matched to its
        // input.
        System.out.println("Loading file: "+in_fn);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
                            
        //Set Metadata
        myimagereader.setMetadataOptions(new DefaultMetadataOptions(MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        myimagereader.setMetadataStore(metadata);                            
        myimagereader = new ChannelSeparator(myimagereader);
        // Open failures are printed and not rethrown; this file is skipped.
        try{myimagereader.setId(in_fn);}catch(FormatException exc){System.out.println(exc.toString());exc.printStackTrace();return;} catch(IOException exc){System.out.println(exc.toString());exc.printStackTrace();return;}  

        //Get Metadata
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore
        MetadataRetrieve metaretrieve=(MetadataRetrieve)metarestore;
         
        //FILENAME
        String infilname=null;
        int index=in_fn.lastIndexOf("/");
        if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
        else{infilname=in_fn;}
        infilname=infilname.replace('.','_');
                    
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount()+"\n");

        int series=myimagereader.getSeriesCount();
        for (int s = 0; s < series; s++)
        {                  
            // Counts every plane of this series across all timepoints and channels.
            int i=0;                                            
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            int numbimgs=myimagereader.getImageCount();
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();
                                                                                                                                  
            System.out.println("    Series: Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions                 
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            // Each (t, c) pair gets one file holding all zres planes of that channel at that
            // timepoint.
            for (int t = 0; t < tres; t++)
            {
                System.out.println("Timepoint: "+t+" of "+tres);
               
                int tdigits=Integer.toString(t).length();
                String tnumb=Integer.toString(t);
                // t=5 gives T005, and t=100 gives T100.
                if(tdigits==1){tnumb="00"+tnumb;}
                else if(tdigits==2){tnumb="0"+tnumb;}
                tnumb="T"+tnumb;

                for (int c = 0; c < cres; c++)
                {                 
                    System.out.println("Channel: "+c+" of "+cres);
                    
                    int cdigits=Integer.toString(c).length();
                    String cnumb=Integer.toString(c);
                    // c=3 gives C003, and c=100 gives C100.
                    if(cdigits==1){cnumb="00"+cnumb;}
                    else if(cdigits==2){cnumb="0"+cnumb;}
                    cnumb="C"+cnumb;                  

                    // Files are written flat into out_dn. For example, s=0, t=2, c=1 on cells.ims
                    // give S000_T002_C001_cells_ims.tiff.
                    String savefilename=out_dn+snumb+"_"+tnumb+"_"+cnumb+"_"+infilname+".tiff";
                    
                    metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
                    metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
                    metarestore.setPixelsSizeZ(new PositiveInteger(zres),0); // z multi
                    metarestore.setPixelsSizeC(new PositiveInteger(1),0); // reset to be single c
                    metarestore.setPixelsSizeT(new PositiveInteger(1),0); // reset to be single t
                    metarestore.setPixelsPhysicalSizeX(xsize, 0);
                    metarestore.setPixelsPhysicalSizeY(ysize, 0);
                    metarestore.setPixelsPhysicalSizeZ(zsize, 0);

                    //SAVE IMAGE TO OME-TIFF
                    OMETiffWriter ometiffwriter = new OMETiffWriter();
                    ometiffwriter.setMetadataRetrieve((MetadataRetrieve)metarestore); 
                    // The output is opened with Z declared as zres planes. The loop below fills
                    // planes 0 to zres-1 in order before close.
                    ometiffwriter.setId(savefilename);

                    for (int z = 0; z < zres; z++)
                    {

                        //PROGRESS
                        progress(i,numbimgs);
                        // Only z changes inside this loop, so this reads the whole z-stack of one
                        // channel at one timepoint.
                        byte[] imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                        ometiffwriter.saveBytes(z,imagebytes);
                        i++;
                    }
                    
                    // close finishes this stack before the next channel or timepoint opens a new
                    // writer.
                    ometiffwriter.close();
                }
            }
        } 
        myimagereader.close();
    }        

    //Save All Images of Current Dataset (ex: .ims) to OME-TIFF
    public static void saveImageToOMETIFF_ZCstack(String in_fn, String out_dn) throws Exception
    {              
        // Writes one OME-TIFF per series and timepoint holding every Z and C plane. Only an
        // empty string is caught; null throws at length().
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);            
        IFormatReader myimagereader = new ImageReader(defaultClasses);
                            
            //Set Metadata
        myimagereader.setMetadataOptions(new DefaultMetadataOptions(MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        myimagereader.setMetadataStore(metadata);                            
        myimagereader = new ChannelSeparator(myimagereader);
        // Open failures print only the stack trace and return, so main skips this file and goes
        // on.
        try{myimagereader.setId(in_fn);} catch(FormatException exc){exc.printStackTrace();return;} catch(IOException exc){exc.printStackTrace();return;}  

        //Get Metadata
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore
        MetadataRetrieve metaretrieve=(MetadataRetrieve)metarestore;
            
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount()+"\n");

        // The series count fixes how many output groups are written. Each series produces tres
        // files.
        int series=myimagereader.getSeriesCount();
         
        //FILENAME
        int index=in_fn.lastIndexOf("/");String infilname;
        if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
        else{infilname=in_fn;}
        infilname=infilname.replace('.','_');
        
        for (int s = 0; s < series; s++)
        {                  
            // Counts planes for the current series and is reset for each one.
            int i=0;                                            
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            int numbimgs=myimagereader.getImageCount();
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
            // Samples per pixel of channel 0 is read only to be printed.
            int samples=metaretrieve.getChannelSamplesPerPixel(s,0).getValue(); 
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();
                                                                                                                                  
            System.out.println("    Series: Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");
            System.out.println("    Samples per Channel: "+samples);
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions                 
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            for (int t = 0; t < tres; t++)
            {
                System.out.println("Timepoint: "+t+" of "+tres);
               
                int tdigits=Integer.toString(t).length();
                String tnumb=Integer.toString(t);
                // t=5 gives T005, and t=100 gives T100.
                if(tdigits==1){tnumb="00"+tnumb;}
                else if(tdigits==2){tnumb="0"+tnumb;}
                tnumb="T"+tnumb;

                // One file per series and timepoint, for example S001_T000_cells_ims.tiff in
                // out_dn.
                String savefilename=out_dn+snumb+"_"+tnumb+"_"+infilname+".tiff";
                    
                metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
                metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
                metarestore.setPixelsSizeZ(new PositiveInteger(zres),0); // z multi
                metarestore.setPixelsSizeC(new PositiveInteger(cres),0); // c multi
                metarestore.setPixelsSizeT(new PositiveInteger(1),0); // t single
                metarestore.setPixelsPhysicalSizeX(xsize, 0);
                metarestore.setPixelsPhysicalSizeY(ysize, 0);
                metarestore.setPixelsPhysicalSizeZ(zsize, 0);

                //SAVE IMAGE TO OME-TIFF
                OMETiffWriter ometiffwriter = new OMETiffWriter();
                ometiffwriter.setMetadataRetrieve((MetadataRetrieve)metarestore); 
                // The output is opened declaring zres*cres planes with T of 1, matching the sizes
                // set just above.
                ometiffwriter.setId(savefilename);

                // Z is the outer loop and C the inner one, but the write index from
                // FormatTools.getIndex decides where each plane lands. For example, with order
                // XYZCT, zres=3 and cres=2, the plane z=1, c=1 goes to index 1 + 3*1 = 4.
                for (int z = 0; z < zres; z++)
                {

                    //PROGRESS
                    progress(i,numbimgs);

                    // Progress is called before the channel loop, which advances i by cres, so the
                    // last reading is (numbimgs-cres+1)/numbimgs.
                    for (int c = 0; c < cres; c++)
                    {                 

                        // The reader index still includes t, because the input holds every
                        // timepoint while the output holds only this one.
                        byte[] imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                        // Each channel of this z is a plane of its own, saved under its number in
                        // the dimension order of the file: Z and C as read, T of 1.
                        ometiffwriter.saveBytes(FormatTools.getIndex(dimorder,zres,cres,1,zres*cres,z,c,0),imagebytes);
                        i++;
                    }
                }
                    
                // Closing ends this timepoint's file; the next timepoint starts a fresh writer and
                // file.
                ometiffwriter.close();
            }
        } 
        myimagereader.close();
    }
    
    //Save All Images of Current Dataset (ex: .ims) to OME-TIFF
    public static void saveImageToOMETIFF_ZCTstack(String in_fn, String out_dn) throws Exception
    {              
        // Writes one OME-TIFF per series holding every plane. Only an empty string is caught;
        // null throws at length().
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);            
        IFormatReader myimagereader = new ImageReader(defaultClasses);

        //Set Metadata
        myimagereader.setMetadataOptions(new DefaultMetadataOptions(MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        myimagereader.setMetadataStore(metadata);                            
        myimagereader = new ChannelSeparator(myimagereader);
        // Failures to open print a stack trace and return early, so the remaining inputs are still
        // converted.
        try{myimagereader.setId(in_fn);} catch(FormatException exc){exc.printStackTrace();return;} catch(IOException exc){exc.printStackTrace();return;}  

        //Get Metadata
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore
        MetadataRetrieve metaretrieve=(MetadataRetrieve)metarestore;
            
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount()+"\n");

        int series=myimagereader.getSeriesCount();        
        for (int s = 0; s < series; s++)
        {               
            // Progress counter for this series; it runs up to zres*cres*tres planes.
            int i=0;                                            
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            int numbimgs=myimagereader.getImageCount();
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
            // Read but not printed in this variant; the output declares one sample per pixel
            // regardless.
            int samples=metaretrieve.getChannelSamplesPerPixel(s,0).getValue(); 
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();
                                                                                                                                  
            System.out.println("    Series: Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions                 
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            //FILENAME
            int index=in_fn.lastIndexOf("/");String infilname;
            if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
            else{infilname=in_fn;}
            infilname=infilname.replace('.','_');
                    
            // One file per series holding every plane, for example S000_cells_ims.tiff in out_dn.
            String savefilename=out_dn+snumb+"_"+infilname+".tiff";
                    
            metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
            metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
            metarestore.setPixelsSizeZ(new PositiveInteger(zres),0); // z multi
            metarestore.setPixelsSizeC(new PositiveInteger(cres),0); // c multi
            metarestore.setPixelsSizeT(new PositiveInteger(tres),0); // t multi
            metarestore.setPixelsPhysicalSizeX(xsize, 0);
            metarestore.setPixelsPhysicalSizeY(ysize, 0);
            metarestore.setPixelsPhysicalSizeZ(zsize, 0);           
            // Declares one sample per pixel for channel 0, matching the single-channel planes that
            // ChannelSeparator returns.
            metarestore.setChannelSamplesPerPixel(new PositiveInteger(1), 0, 0);
                    
            //SAVE IMAGE TO OME-TIFF
            OMETiffWriter ometiffwriter = new OMETiffWriter();
            ometiffwriter.setMetadataRetrieve((MetadataRetrieve)metarestore); 
            // The output is opened declaring zres*cres*tres planes, all written below before
            // close.
            ometiffwriter.setId(savefilename);

            // Loops run T, then Z, then C. The plane's place in the file is set by getIndex, not
            // by this order.
            for (int t = 0; t < tres; t++)
            {
                System.out.println("Timepoint: "+t+" of "+tres);  

                for (int z = 0; z < zres; z++)
                {

                    //PROGRESS
                    progress(i,numbimgs);

                    for (int c = 0; c < cres; c++)
                    {                 
                        // For example, with order XYZCT, zres=3, cres=2 and tres=4, the plane z=2,
                        // c=1, t=1 is saved at 2 + 3*1 + 6*1 = 11. The last plane, z=2, c=1, t=3,
                        // is saved at 23, one below the total of 24.
                        byte[] imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                        // Each channel is a plane of its own, under its number in the file's
                        // dimension order.
                        ometiffwriter.saveBytes(FormatTools.getIndex(dimorder,zres,cres,tres,zres*cres*tres,z,c,t),imagebytes);
                        i++;
                    }
                }
            }                    
            // One writer and one close per series, after all its planes.
            ometiffwriter.close();
        } 
        myimagereader.close();
    }
    
    //Save All Images of Current Dataset (ex: .ims) to PNG
    public static void saveImageToPNG_singlechannel(String in_fn, String out_dn) throws Exception
    {              
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        // The file name is printed before reading so that a failing input can be identified.
        System.out.println("Loading file: "+in_fn);
        
        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);   
        IFormatReader myimagereader = new ImageReader(defaultClasses);
       
        //Set Metadata
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        myimagereader.setMetadataStore(metadata);
        myimagereader = new ChannelSeparator(myimagereader);
        // No catch here: an unreadable input throws out of main and stops the remaining files.
        myimagereader.setId(in_fn);

        //Get Metadata
        MetadataRetrieve metaretrieve=(MetadataRetrieve)myimagereader.getMetadataStore();
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore - NEED TO DO THIS AFTER THE myimagereader.setId()!!!
         
        //FILENAME
        String infilname=null;
        int index=in_fn.lastIndexOf("/");
        if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
        else{infilname=in_fn;}
        infilname=infilname.replace('.','_');
                   
        int i=0;
        
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        int series=myimagereader.getSeriesCount();
        for (int s = 0; s < series; s++)
        {                  
                   
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            // Printed only; this method counts progress per z instead.
            int numbimgs=myimagereader.getImageCount();
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
            int samples=metaretrieve.getChannelSamplesPerPixel(s,0).getValue();
            // The pixel type chooses the conversion below. 8-bit bytes are copied as they are and
            // 16-bit values are scaled to 8 bits. Any other type prints an error for every pixel
            // and leaves the image all zero.
            PixelType type=metaretrieve.getPixelsType(s);
            int little=myimagereader.isLittleEndian()?1:0; // 1 where 16-bit pixels come low byte first
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");    
            System.out.println("    Channel Samples: "+samples);
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions       
            // Only the type name is printed; a type not listed in these checks prints no line.
            if(type==PixelType.UINT8){System.out.println("    PixelType: UINT8");}//unsigned 8bit
            if (type==PixelType.UINT16){System.out.println("    PixelType: UINT16");}//unsigned 16bit - convert to 8bit
            if (type==PixelType.UINT32){System.out.println("    PixelType: UINT32");}//unsigned 32bit?
            if (type==PixelType.INT8){System.out.println("    PixelType: INT8");}//signed 8bit
            if (type==PixelType.INT16){System.out.println("    PixelType: INT16");}//signed 16bit
            if (type==PixelType.INT32){System.out.println("    PixelType: INT32");}//signed 32bit?
            if (type==PixelType.FLOAT){System.out.println("    PixelType: FLOAT");}//float 32bit
            if (type==PixelType.DOUBLE){System.out.println("    PixelType: DOUBLE");}//double 64bit?
            if (type==PixelType.COMPLEXDOUBLE){System.out.println("    PixelType: DOUBLECOMPLEX");}//double complex 64bit?
            if (type==PixelType.BIT){System.out.println("    PixelType: BIT");} //bit
            System.out.println("    =============================================");
            System.out.println("    Saving to PNG...");

            for (int t = 0; t < tres; t++)
            {

                System.out.println("Timepoint: "+t+" of "+tres);
                int tdigits=Integer.toString(t).length();
                String tnumb=Integer.toString(t);
                if(tdigits==1){tnumb="00"+tnumb;}
                else if(tdigits==2){tnumb="0"+tnumb;}                  
                                         
                for (int z = 0; z < zres; z++)
                {
                    int zdigits=Integer.toString(z).length();
                    String znumb=Integer.toString(z);
                    if(zdigits==1){znumb="00"+znumb;}
                    else if(zdigits==2){znumb="0"+znumb;}                                                                              

                    //PROGRESS
                    progress(z,zres);
                    byte[] imagebytes;
                    // Three colour planes of xres*yres bytes each, stored one after another rather
                    // than interleaved per pixel.
                    byte[] allchannelsimagebytes=new byte[xres*yres*3]; //build a 3 channel byte array

                    // Each channel becomes its own grey PNG: the one value per pixel is written
                    // into all three colour planes.
                    for (int c = 0; c < cres; c++)
                    {                  
                        // Cleared at the start of every channel, so a type with no conversion
                        // leaves an all-zero image rather than the previous channel's pixels.
                        for(int kkk=0;kkk<allchannelsimagebytes.length;kkk++){allchannelsimagebytes[kkk] = 0;}

                        int cdigits=Integer.toString(c).length();
                        String cnumb=Integer.toString(c);
                        if(cdigits==1){cnumb="00"+cnumb;}
                        else if(cdigits==2){cnumb="0"+cnumb;}                  
                                          
                        imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));

                        //build big byte array (same grey value in all 3 channels)
                        int offset=0;
                        // kk runs over the xres*yres pixels. For 8-bit data it is also the byte
                        // index into imagebytes, and for 16-bit data the byte pair starts at 2*kk.
                        for(int kk=0;kk<(allchannelsimagebytes.length/3);kk++)
                        {
                           offset=0;

                           if( (type==PixelType.UINT8) || (type==PixelType.INT8))//these are fine
                           {
                              offset=0;
                              // Signed INT8 bytes are copied unchanged, so negative values keep
                              // their bit patterns as 8-bit output.
                              allchannelsimagebytes[offset+kk]=imagebytes[kk];

                              offset=(xres*yres)*(1);
                              allchannelsimagebytes[offset+kk]=imagebytes[kk];

                              offset=(xres*yres)*(2);
                              allchannelsimagebytes[offset+kk]=imagebytes[kk];
                           }
                           else if( (type==PixelType.UINT16) || (type==PixelType.INT16)) //need to convert
                           {

                              //CONVERT VALUES (16bit->[0;255])
                              int value=0;//combine the two bytes to a short, shift to [0;65535] then to 255-scale
                              // Pixel kk occupies bytes 2kk and 2kk+1. With little=1 the high byte
                              // is at 2kk+1, and with little=0 it is at 2kk.
                              value=imagebytes[2*kk+little];				    
                              // Java bytes are signed, so masking turns the UINT16 high byte into
                              // 0..255. INT16 leaves it signed so that its sign carries into
                              // value.
                              if(type==PixelType.UINT16){value=value&0xFF;}
                              value=value<<8;						    
                              // The low byte is always masked. For example, little-endian UINT16
                              // bytes 0x34,0x12 give (0x12<<8) + 0x34 = 4660, which scales below
                              // to 18.
                              value=value+(imagebytes[2*kk+1-little]&0xFF);
                              // UINT16 gives [0, 65535]. For INT16 the high byte is read signed,
                              // so value is in [-32768, 32767], and adding 32767.5 and truncating
                              // toward zero moves it to [0, 65534]. For example, bytes 0x80,0x00
                              // give -32768, then -0.5, which truncates to 0; bytes 0x00,0x00 give
                              // 0, then 32767.
                              if(type==PixelType.INT16){value=(int)(value+32767.5);}
                              offset=0;
                              // value/65535.0*255 lands in [0, 255]. For example, 32767 gives
                              // 127.498, stored as 127, and 65535 gives 255. The byte cast keeps
                              // 254 as the bit pattern 0xFE, which is -2 as a Java byte.
                              allchannelsimagebytes[offset+kk]=(byte)(value/65535.0*255.0);

                              offset=(xres*yres)*(1);
                              allchannelsimagebytes[offset+kk]=(byte)(value/65535.0*255.0);

                              offset=(xres*yres)*(2);
                              allchannelsimagebytes[offset+kk]=(byte)(value/65535.0*255.0);

                           }
                           else
                           {System.out.println("UNSUPPORTED DATA FORMAT!");}
                        }
                        // Counts converted channel planes over the whole file; it is not reset per
                        // series.
                        i++;
                   
                        // Each channel at each timepoint gets its own directory, for example
                        // out_dn + cells_ims_S000_T001_C002.
                        String timeoutdirname=out_dn+infilname+"_"+snumb+"_T"+tnumb+"_C"+cnumb;
                        new File(timeoutdirname+"/").mkdir();
                        // Inside it, one PNG per z, for example cells_ims_S000_T001_C002_Z007.png.
                        String savefilename=timeoutdirname+"/"+infilname+"_"+snumb+"_T"+tnumb+"_C"+cnumb+"_Z"+znumb+".png";
                                                                                                           
                        if(z==0){//only need at first z

                            FileWriter fstream = new FileWriter(timeoutdirname+"/"+"voxelscale.txt");
                            BufferedWriter out = new BufferedWriter(fstream);//write                
                            out.write("x "+xsize);
                            out.newLine();
                            out.write("y "+ysize);
                            out.newLine();
                            out.write("z "+zsize);
                            out.newLine();
                            out.close();

                            FileWriter fstream1 = new FileWriter(timeoutdirname+"/"+"voxelspacing.txt");
                            BufferedWriter out1 = new BufferedWriter(fstream1);//write                
                            out1.write("x "+xsize);
                            out1.newLine();
                            out1.write("y "+ysize);
                            out1.newLine();
                            out1.write("z "+zsize);
                            out1.newLine();
                            out1.close();
                        }

                        // The shared store is rewritten to describe one 8-bit RGB plane of the
                        // same width and height. The PNG writer then accepts the 3*xres*yres
                        // buffer built above.
                        metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
                        metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
                        metarestore.setPixelsSizeZ(new PositiveInteger(1),0); // reset to be single z
                        metarestore.setPixelsSizeC(new PositiveInteger(3),0); // 3 channels (RGB)
                        metarestore.setPlaneTheT(new PositiveInteger(1),0,0);
                        metarestore.setPlaneTheZ(new PositiveInteger(1),0,0);
                        // Three samples per pixel together with the UINT8 type below describe an
                        // 8-bit RGB image.
                        metarestore.setChannelSamplesPerPixel(new PositiveInteger(3), 0, 0);


                        metarestore.setPixelsType(PixelType.UINT8, 0);
                        APNGWriter pngwriter = new APNGWriter();
                        pngwriter.setMetadataRetrieve((MetadataRetrieve)metarestore);
                        // Gives the writer the java.awt default 8-bit ARGB colour model.
                        pngwriter.setColorModel(ColorModel.getRGBdefault());
                        pngwriter.setId(savefilename);
                        // The whole planar buffer is saved as plane 0 of a new PNG. close finishes
                        // the file before the next channel.
                        pngwriter.saveBytes(0,allchannelsimagebytes);
                        pngwriter.close();
                    }
                }
            }
        }
        // The reader stays open across all series, timepoints and planes and is closed only here.
        myimagereader.close();
    }   
    
    //Save All Images of Current Dataset (ex: .ims) to PNG
    public static void saveImageToPNG_multichannel(String in_fn, String out_dn) throws Exception
    {              
        if(in_fn.length()==0){System.out.println("\nERROR: Input filename is NULL!\n");return;}
        if(out_dn.length()==0){System.out.println("\nERROR: Output dirname is NULL!\n");return;}

        System.out.println("Loading file: "+in_fn);
        
        //LOAD INPUT FILE            
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        OMEXMLMetadata metadata = service.createOMEXMLMetadata();
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);            
        IFormatReader myimagereader = new ImageReader(defaultClasses);
               
        //Set Metadata
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);           
        myimagereader.setMetadataStore(metadata);                            
        // Same reader setup as the single-channel PNG path: no metadata level is set, and open
        // failures are not caught.
        myimagereader = new ChannelSeparator(myimagereader);
        myimagereader.setId(in_fn);

        //Get Metadata
        MetadataRetrieve metaretrieve=(MetadataRetrieve)myimagereader.getMetadataStore();
        MetadataStore metarestore=myimagereader.getMetadataStore(); //Get the metadatastore - NEED TO DO THIS AFTER THE myimagereader.setId()!!!
         
        //FILENAME
        String infilname=null;
        int index=in_fn.lastIndexOf("/");
        if(index!=-1){infilname=in_fn.substring(index+1,in_fn.length());}
        else{infilname=in_fn;}
        infilname=infilname.replace('.','_');
                   
        // Counts channel planes merged over the whole file.
        int i=0;
        
        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        int series=myimagereader.getSeriesCount();
        for (int s = 0; s < series; s++)
        {                  
                   
            myimagereader.setSeries(s);                     

            metarestore=myimagereader.getMetadataStore(); //NEED TO DO THIS AGAIN!
            metaretrieve=(MetadataRetrieve)metarestore;
                              
            int sdigits=Integer.toString(s).length();
            String snumb=Integer.toString(s);
            if(sdigits==1){snumb="00"+snumb;}
            else if(sdigits==2){snumb="0"+snumb;}
            snumb="S"+snumb;                  

            // Printed only; progress here counts z, not planes.
            int numbimgs=myimagereader.getImageCount();
            int xres=metaretrieve.getPixelsSizeX(s).getValue();
            int yres=metaretrieve.getPixelsSizeY(s).getValue();
            int zres=metaretrieve.getPixelsSizeZ(s).getValue();
            int cres=metaretrieve.getPixelsSizeC(s).getValue();
            int tres=metaretrieve.getPixelsSizeT(s).getValue();
            int samples=metaretrieve.getChannelSamplesPerPixel(s,0).getValue();
            // As in the single-channel path, only 8-bit and 16-bit types are converted; anything
            // else prints an error for every pixel.
            PixelType type=metaretrieve.getPixelsType(s);
            int little=myimagereader.isLittleEndian()?1:0; // 1 where 16-bit pixels come low byte first
                                
            //GET DIMENSIONS
            PositiveFloat xsize=metaretrieve.getPixelsPhysicalSizeX(s);
            PositiveFloat ysize=metaretrieve.getPixelsPhysicalSizeY(s);
            PositiveFloat zsize=metaretrieve.getPixelsPhysicalSizeZ(s);
                          
            //GET ORDERING XYZCT
            String dimorder=myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    ("+xres+","+yres+","+zres+")"+" ("+cres+","+tres+")");    
            System.out.println("    Channel Samples: "+samples);
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: "+dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s)); //start time of entire acquisition
            System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s)); //timestep between acquisitions       
            if(type==PixelType.UINT8){System.out.println("    PixelType: UINT8");}//unsigned 8bit
            if (type==PixelType.UINT16){System.out.println("    PixelType: UINT16");}//unsigned 16bit - convert to 8bit
            if (type==PixelType.UINT32){System.out.println("    PixelType: UINT32");}//unsigned 32bit?
            if (type==PixelType.INT8){System.out.println("    PixelType: INT8");}//signed 8bit
            if (type==PixelType.INT16){System.out.println("    PixelType: INT16");}//signed 16bit
            if (type==PixelType.INT32){System.out.println("    PixelType: INT32");}//signed 32bit?
            if (type==PixelType.FLOAT){System.out.println("    PixelType: FLOAT");}//float 32bit
            if (type==PixelType.DOUBLE){System.out.println("    PixelType: DOUBLE");}//double 64bit?
            if (type==PixelType.COMPLEXDOUBLE){System.out.println("    PixelType: DOUBLECOMPLEX");}//double complex 64bit?
            if (type==PixelType.BIT){System.out.println("    PixelType: BIT");} //bit
            System.out.println("    =============================================");
            System.out.println("    Saving to PNG...");

            for (int t = 0; t < tres; t++)
            {

                System.out.println("Timepoint: "+t+" of "+tres);
                int tdigits=Integer.toString(t).length();
                String tnumb=Integer.toString(t);
                if(tdigits==1){tnumb="00"+tnumb;}
                else if(tdigits==2){tnumb="0"+tnumb;}                  

                // One directory per timepoint, for example out_dn + cells_ims_S000_T003, holding
                // one merged PNG per z.
                String timeoutdirname=out_dn+infilname+"_"+snumb+"_T"+tnumb;                                        
                new File(timeoutdirname).mkdir(); // need this for each time dim

                for (int z = 0; z < zres; z++)
                {
                    int zdigits=Integer.toString(z).length();
                    String znumb=Integer.toString(z);
                    if(zdigits==1){znumb="00"+znumb;}
                    else if(zdigits==2){znumb="0"+znumb;}                                                                              

                    //PROGRESS
                    progress(z,zres);
                    byte[] imagebytes;
                    byte[] allchannelsimagebytes=new byte[xres*yres*3]; //build a 3 channel byte array
                    // Cleared once per z rather than per channel, so all channels of this z
                    // collect in one image. With fewer than 3 channels, the unused colour planes
                    // stay 0; channels past the third have no colour plane and are left out.
                    for(int kkk=0;kkk<allchannelsimagebytes.length;kkk++){allchannelsimagebytes[kkk] = 0;}
                    // Channels 0, 1 and 2 are read in that order, each into its own colour plane
                    // of the shared buffer.
                    for (int c = 0; c < Math.min(cres,3); c++)
                    {                  

                        imagebytes=myimagereader.openBytes(myimagereader.getIndex(z,c,t));

                        //build big byte array
                        int offset=0;
                        for(int kk=0;kk<(allchannelsimagebytes.length/3);kk++) //NOTE ONLY READ 1 BYTE FOR NOW - NEED TO CONVERT TO INT16 !!!
                        {
                           // Channel c goes into colour plane c.
                           offset=(xres*yres)*(c);

                           if( (type==PixelType.UINT8) || (type==PixelType.INT8))//these are fine
                           {
                              // 8-bit values are copied unchanged into colour plane c.
                              allchannelsimagebytes[offset+kk]=imagebytes[kk];
                           }
                           else if( (type==PixelType.UINT16) || (type==PixelType.INT16)) //need to convert
                           {

                              //CONVERT VALUES (16bit->[0;255])
                              int value=0;//combine the two bytes to a short, shift to [0;65535] then to 255-scale
                              // Same byte order handling as the single-channel path: little
                              // chooses which byte of the pair is the high one.
                              value=imagebytes[2*kk+little];				    
                              if(type==PixelType.UINT16){value=value&0xFF;}
                              value=value<<8;						    
                              value=value+(imagebytes[2*kk+1-little]&0xFF);
                              // Same conversion as the single-channel PNG path: UINT16 is taken
                              // as it is, and a signed INT16 value is shifted to [0, 65534].
                              if(type==PixelType.INT16){value=(int)(value+32767.5);}
                              // Scales [0, 65535] to [0, 255]. For example, 32767 becomes 127;
                              // values above 127 keep their bit pattern through the byte cast.
                              allchannelsimagebytes[offset+kk]=(byte)(value/65535.0*255.0);

                           }
                           else
                           {System.out.println("UNSUPPORTED DATA FORMAT!");}
                       }
                       // Counts merged channel planes across the file.
                       i++;
                   }
                   
                   // The directory was already made for this timepoint; mkdir returns false
                   // without error when it exists.
                   new File(timeoutdirname+"/").mkdir();
                   // For example, out_dn + cells_ims_S000_T003/cells_ims_S000_T003_Z010.png; no
                   // channel number is needed, because the channels are merged.
                   String savefilename=timeoutdirname+"/"+infilname+"_"+snumb+"_T"+tnumb+"_Z"+znumb+".png";
                                    
                   //SAVE IMAGE FOR THIS Z
                   {                                                            
                       if(z==0){//only need at first z

                           // Written once per timepoint directory, with the same three lines in
                           // both files: the x, y and z physical sizes.
                           FileWriter fstream = new FileWriter(timeoutdirname+"/"+"voxelscale.txt");
                           BufferedWriter out = new BufferedWriter(fstream);//write                
                           out.write("x "+xsize);
                           out.newLine();
                           out.write("y "+ysize);
                           out.newLine();
                           out.write("z "+zsize);
                           out.newLine();
                           out.close();

                           FileWriter fstream1 = new FileWriter(timeoutdirname+"/"+"voxelspacing.txt");
                           BufferedWriter out1 = new BufferedWriter(fstream1);//write                
                           out1.write("x "+xsize);
                           out1.newLine();
                           out1.write("y "+ysize);
                           out1.newLine();
                           out1.write("z "+zsize);
                           out1.newLine();
                           out1.close();
                       }

                   // The store is rewritten to describe one 3-channel UINT8 plane of the input
                   // width and height, which is what the merged buffer holds.
                   metarestore.setPixelsSizeX(new PositiveInteger(xres),0);
                   metarestore.setPixelsSizeY(new PositiveInteger(yres),0);                              
                   metarestore.setPixelsSizeZ(new PositiveInteger(1),0); // reset to be single z
                   metarestore.setPixelsSizeC(new PositiveInteger(3),0); // 3 channels (RGB)
                   metarestore.setPlaneTheC(new PositiveInteger(3),0,0); 
                   metarestore.setPlaneTheT(new PositiveInteger(1),0,0);
                   metarestore.setPlaneTheZ(new PositiveInteger(1),0,0);
                   metarestore.setChannelSamplesPerPixel(new PositiveInteger(3), 0, 0);

                   // The pixel type must be UINT8 to match the one byte per colour sample built
                   // above.
                   metarestore.setPixelsType(PixelType.UINT8, 0);
		           APNGWriter pngwriter = new APNGWriter();
		           pngwriter.setMetadataRetrieve((MetadataRetrieve)metarestore);
                   pngwriter.setColorModel(ColorModel.getRGBdefault());
		           pngwriter.setId(savefilename);
		           pngwriter.saveBytes(0,allchannelsimagebytes);//saved after all channels are merged
		           pngwriter.close();

                   }
               }
         }
     }
        // The reader is closed after all series and timepoints have been saved.
        myimagereader.close();
    }  
    
   /**
    * Reads the whole file into one string and scans it as whitespace-separated tokens. The keys
    * savemode: and stackmode: each take the next token as their value and set the matching static
    * field.
    */
   public static void readSettings(String fn)
   {
       //LOAD SETTINGS       
            File aFile=new File(fn);
            String filecontents="";

            // A missing or unreadable file prints an error and leaves filecontents empty. No token
            // then matches, so both modes keep their values, which are 0 on a first call, and main
            // reports the error.
            try {
                BufferedReader input =  new BufferedReader(new FileReader(aFile));
                try {
                String line = null;
                // Lines are joined with CRLF, which the tokenizer treats as whitespace. Line
                // layout therefore does not matter, and a key and its value may sit on different
                // lines.
                while (( line = input.readLine()) != null){filecontents=filecontents + "\r\n"+ line;               }
                }
                finally {input.close();}
            }
            catch (IOException ex){System.out.println("ERROR: Settings.txt file could not be found!");}
        
            // The default delimiters are space, tab, newline, carriage return and form feed, so
            // values cannot contain spaces.
            StringTokenizer st = new StringTokenizer(filecontents);
            while (st.hasMoreTokens()) {   
               String token=st.nextToken();
               // Keys are case-sensitive and must include the colon. For example, "savemode: TIFF"
               // sets savemode to 1. An unknown value leaves the mode unchanged, and a later key
               // of the same name overrides an earlier one.
               if(token.equals("savemode:"))
               {               
                   token=st.nextToken();
                   if(token.equals("TIFF")){System.out.println("savemode: TIFF");savemode=1;}
                   else if(token.equals("PNG")){System.out.println("savemode: PNG");savemode=2;}
               }
               else if(token.equals("stackmode:"))
               {               
                   // The value token is taken whatever it is, so a key followed directly by
                   // another key uses that key as its value.
                   token=st.nextToken();
                   // Values map to 1-6 in the order of the mode comment on the stackmode field,
                   // for example ZC_STACK_TIFFS to 3 and MULTICHANNEL_PNG to 6.
                   if(token.equals("SINGLE_TIFFS")){System.out.println("tiffmode: single tiffs");stackmode=1;}
                   else if(token.equals("Z_STACK_TIFFS")){System.out.println("tiffmode: Z_STACK tiffs");stackmode=2;}
                   else if(token.equals("ZC_STACK_TIFFS")){System.out.println("tiffmode: ZC_STACK tiffs");stackmode=3;}
                   else if(token.equals("ZCT_STACK_TIFFS")){System.out.println("tiffmode: ZCT_STACK tiffs");stackmode=4;}
                   else if(token.equals("SINGLE_PNG")){System.out.println("pngmode: SINGLE_CHANNEL pngs");stackmode=5;}
                   else if(token.equals("MULTICHANNEL_PNG")){System.out.println("pngmode: MULTI_CHANNEL pngs");stackmode=6;}
               }               
            }
   }
    
    
    /**
     * Entry point. Command-line arguments are ignored, and all paths are relative to the working
     * directory. settings.txt sits there, and so do the IN/ input directory and the OUT/ output
     * directory.
     */
    public static void main(String[] args) throws Exception
    {        
        System.out.println("=============================================");
        System.out.println("ALDEVAN");
        System.out.println("author: Alex Sample.");
        System.out.println("");
        System.out.println("=============================================");
         
        //GET SETTINGS
        readSettings("settings.txt");
        
        
        //-----LOAD FILES------
         if( (savemode!=0) && (stackmode!=0))
         {
            System.out.println("=============================================");
            System.out.println("");
            // Inputs come from IN/. OUT/ must already exist, because mkdir below creates only the
            // last level of each output path.
            String inputdir="IN/";//get the path                            
            File dir = new File(inputdir);
            // File.list gives no guaranteed order, so the conversion order of the inputs can vary
            // between systems.
            String[] children = dir.list();
            if (children == null) { System.out.println("ERROR: Could not find the IN/ directory!");return;} // Either dir does not exist or is not a directory
            for (int i=0; i<children.length; i++)
            {
                // Get filename of file or directory
                String filename = children[i];
                // Inputs are addressed as IN/name, which the save methods split on '/' to get the
                // base name.
                String current_file=inputdir+filename;
                
                String outputsubdir=filename;
                // The output subdirectory is the entry name with dots replaced; for example,
                // IN/cells.ims is written into OUT/cells_ims/.
                outputsubdir=outputsubdir.replace(".","_");outputsubdir=outputsubdir+"/";
                // The directory is created before the existence check, so a skipped entry still
                // leaves an empty one behind.
                new File("OUT/"+outputsubdir).mkdir();                                                
                                
                // A non-existent entry can only appear if it is removed after the listing.
                boolean fileexists=new File(current_file).exists();
                boolean isdirectory=new File(current_file).isDirectory();
                // A subdirectory in IN/ is reported and skipped; the entries after it are converted.
                if( (!fileexists) || (isdirectory) ){System.out.println("ERROR: Could not find "+current_file+" !");continue;}
                
                System.out.println("=============================================");
                System.out.println("CURRENT FILE: "+current_file);
                System.out.println("File : "+(i+1)+ " of "+children.length);                                
                System.out.println("=============================================");
              
              
                //START CONVERSION
                if(savemode==1)//TIFF
                {
                    // Each branch passes the file's own OUT/ subdirectory, which ends in '/' as
                    // every save method expects.
                    if (stackmode==1)//single TIFFS
                    {System.out.println("SAVEMODE: SINGLE_TIFFS");saveImageToOMETIFF(current_file,"OUT/"+outputsubdir);}
                    else if(stackmode==2)//Z_STACK TIFFS
                    {System.out.println("SAVEMODE: Z_STACKS");saveImageToOMETIFF_Zstack(current_file,"OUT/"+outputsubdir);}
                    else if(stackmode==3)//ZC_STACK TIFFS
                    {System.out.println("SAVEMODE: ZC_STACKS");saveImageToOMETIFF_ZCstack(current_file,"OUT/"+outputsubdir);}
                    else if(stackmode==4)//ZCT_STACK TIFFS
                    {System.out.println("SAVEMODE: ZCT_STACKS");saveImageToOMETIFF_ZCTstack(current_file,"OUT/"+outputsubdir);}
                }
                else if(savemode==2)//PNG
                {
                    // PNG modes 5 and 6 take effect only under savemode 2; a TIFF stackmode here
                    // converts nothing.
                    if(stackmode==5)//SINGLE_PNG
                    {System.out.println("SAVEMODE: SINGLE_PNG");saveImageToPNG_singlechannel(current_file,"OUT/"+outputsubdir);}
                    else if(stackmode==6)//MULTICHANNEL PNG
                    {System.out.println("SAVEMODE: MULTICHANNEL_PNG");saveImageToPNG_multichannel(current_file,"OUT/"+outputsubdir);}
                }
                               
            }            
            // Printed once every entry has been handled, whether it was converted or skipped.
            System.out.println("=============================================");
            System.out.println("Finished...");
        }
        else{System.out.println("ERROR: Reading the Setting.txt file");}
    }
}
