package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two-step PDF download: a GENERATE request writes the PDF to a temp file and returns a random ID,
 * and a SERVE request with that ID streams the file once.
 */
public abstract class PDFDataServlet extends HttpServlet {
    
    private static final long serialVersionUID = -3468484133439648101L;

    public static final int TYPE_GENERATE = 1;
    public static final int TYPE_SERVE = 2;
    //generated PDF files by their ID, an entry is removed when its file is served
    private Map<String, PdfFile> reports = null;

    @Override
    public void init() throws ServletException {
        super.init();
        reports = new ConcurrentHashMap<String, PdfFile>();
    }

    @Override
    public void destroy() {
        for(PdfFile file : reports.values()) {
            file.file.delete();
        }
        reports.clear();
        super.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doReq(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doReq(req, res);
    }

    protected void doReq(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        int type = -1;
        String typeParam = req.getParameter("type");
        if(typeParam != null) {
            try {
                // A type that is missing or not a number stays -1 and falls through to the
                // NOT_FOUND branch.
                type = Integer.parseInt(typeParam);
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
        
        if(type == TYPE_GENERATE) {
            //leave it to the specific implementation to grab parameters
            PdfData data = generate(req, res);
            if(data != null && data.size() > 0) {
                //pdf files need space on hard disk, build a temp file
                File file = File.createTempFile("fw_pdf_", null);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                //write everything to file and close
                fileOutputStream.write(data.data);
                fileOutputStream.close();
                
                //generate an ID for this file to serve it from the non-traceable ID 
                String id = UUID.randomUUID().toString();
                Log.info("Saved temporary PDF report file to: `" + file.getAbsolutePath() + "` " +
                		"-> client PDF file name: `" + data.humanFileName + "`, ID: " + id);
                reports.put(id, new PdfFile(data.humanFileName, file, data.isAndroid));
                
                OutputStream out = res.getOutputStream();
                // The response body is only the ID, as bytes in the platform default charset.
                out.write(id.getBytes());
                out.close();
            } else {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            
        } else if(type == TYPE_SERVE) {
            //get the file ID from the param
            String id = req.getParameter("id");
            
            if(id == null) {
                Log.debug("No report ID was supplied from params: " + req.getParameterMap());
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else if(!reports.containsKey(id)) {
                Log.debug("No report was found for ID: " + id);
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                // The entry is removed before the file is sent, so each ID can be served at most
                // once. The temp file is deleted after it has been sent.
                PdfFile file = reports.remove(id);
                Log.debug("Client requested PDF report file with ID: " + id);
                
                if(file == null) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else if(file.file.exists()) {
                    try {
                        prepareAndWriteToResponse(req, res, file);
                    } finally {
                        file.file.delete();
                    }
                } else {
                    Log.debug("Could not find file: " + file.file.getAbsolutePath() + ", file is missing or user does not have the right to open it.");
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        } else {
            Log.debug("Found invalid request type: `" + typeParam+ "` - " +
            		      "must be either GENERATE="+TYPE_GENERATE + 
            		      " or SERVE="+TYPE_SERVE);
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
    
    //every report type produces its own data as well as its own filename
    abstract PdfData generate(HttpServletRequest req, HttpServletResponse res);

	/**
	 * @param year the full year
	 * @param month must be between 1..12
	 */
	@SuppressWarnings("deprecation")
    protected Date getDate(int year, int month) {
		// The time of day is left at the current time, and the day is set to 1 before the
		// year and month are set, so no roll-over into the next month can happen.
		Date date = new Date();
		date.setDate(1);
		date.setYear(year - 1900);//deprecated method, counts years from 1900
		// Date months are zero-based, so month 3 becomes 2, which is March.
		date.setMonth(month - 1);
		return date;
	}

	protected void prepareAndWriteToResponse(HttpServletRequest request, HttpServletResponse response, PdfFile pdfFile) throws IOException {
        File file = pdfFile.file;
        
        String contentType = "application/pdf";
        String suffix = "pdf";//default is PDF

        if(pdfFile.isAndroid) {
            //Android needs this special stuff
            contentType = "application/octet-stream";
            suffix = suffix.toUpperCase();
        }
        
        //quotes and line breaks would break the Content-Disposition header
        String fileName = (pdfFile.name + "." + suffix).replaceAll("[\"\\r\\n]", "_");

        response.setContentType(contentType);
        // The length is cast to int, so files of 2 GB or more would get a wrong length.
        response.setContentLength((int) file.length());
        //sets the file name the user must use to store this downloaded file
        //if you forget to do this, the file name will be chosen automatically (bad solution, confuses user)
        response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        // Cache headers are only set on secure connections. Plain connections keep the container
        // defaults.
        if(request.isSecure() ) {
            //allow caching on secure (SSL) connections
            response.setHeader("Cache-Control", "public");
            response.setHeader("Pragma", "public");
        }

        Log.debug("Serving PDF file: " + fileName + " (content type: " + contentType + ")");
        
        //copy the file to the response byte by byte
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            OutputStream responseOutputStream = response.getOutputStream();
            int bytes;

            // Reads one byte per call with no buffering.
            while((bytes = fileInputStream.read()) != -1) {
              responseOutputStream.write(bytes);
            }
        } finally {
            // The input stream is closed whether or not the copy completes.
            fileInputStream.close();
        }
	}
	
    /**
     * isAndroid switches the download to octet-stream with an upper-case PDF suffix.
     */
    protected class PdfData {
        String humanFileName;
        byte[] data;
        boolean isAndroid = false;
        
        public PdfData(String humanFileName, byte[] data, boolean isAndroid) {
            this.humanFileName = humanFileName;
            this.data = data;
            this.isAndroid = isAndroid;
        }

        int size() {
            return data.length;
        }
    }

    private class PdfFile {
        File file;
        String name;

        boolean isAndroid = false;

        PdfFile(String name, File file, boolean isAndroid) {
            this.name = name;
            this.file = file;
            this.isAndroid = isAndroid;
        }
    }

}
