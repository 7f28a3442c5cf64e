/*
 * Sends images to an OCR server whose base address comes from configuration and turns its JSON
 * reply into text. doOCR4Search_Process sends each captured image on its own through process,
 * cleans the text with postProcess and may save the capture. doOCRBatched posts the whole list in
 * one request and reads one entry per image. Both read a "Text" array whose entries are arrays of
 * text fragments, which are joined with no separator.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import elbelor.cmn.Config;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Easy extends OCR_Base
{
    protected static Logger log = LoggerFactory.getLogger(OCR_Easy.class);

    String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect");
    String apiOcr = "/ocr/common/batched-easyocr-en";
    
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured)
	{
	    Config cfg = Config.getInstance ();
	    
		List<String> result = new ArrayList<String> ();

		// There is one request per image, so the result has one entry per captured image, in the
		// same order.
		for (BufferedImage capturedBI : captured)
		{
			String strRecogText = "";

			// OCR
			try
			{
				strRecogText = process (capturedBI);
			} catch (Exception e)
			{
				// A failed request leaves strRecogText empty, so that image still adds an entry,
				// an empty string.
				log.warn ("OCR process failed." , e);
			}

			// Only the image that is the same object as the list's first element may be reduced to
			// digits; the other images keep all their characters.
			strRecogText = postProcess (strRecogText, capturedBI == captured.getFirst ());
			
			if(cfg.getBoolean ("mView/ocr/storecapture", false))
            {
                if(strRecogText.isBlank ())
                    storeCaptured ("easyOCR(" + strRecogText + ")_doOCR4Search_OCRfailed", strRecogText, source, capturedBI, null, null);
                else
                    storeCaptured ("easyOCR(" + strRecogText + ")_doOCR4Search", strRecogText, source, capturedBI, null, null);
            }
			
			result.add (strRecogText);
		}

		return result;
	}

	protected String process(BufferedImage img) throws Exception
	{
		// A new messenger is built on each call, and the single image is posted as a one-item file
		// list.
		HttpPostMessenger _iPostOcr = new HttpPostMessenger (HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		JsonObject response = _iPostOcr.requestPostFiles (Collections.singletonList (img)).getResultAsJsonObject ();

		log.trace ("easy ocr response : {}", response);
		// A null reply, a missing "Text" key or an empty array all fall through to the warning and
		// return an empty string.
		if(response != null && response.has ("Text"))
		{
		    JsonArray strings = response.get ("Text").getAsJsonArray ();
		    if(!strings.isEmpty ())
		    {
		        // convert array of array to string
		        // ex) [["hi"," ","i"," ","a","m","m","n","o"]] => hi i am mno
		       StringJoiner sj = new StringJoiner ("");
		       if(strings.isJsonArray ())
		       {
		           // Only the first entry is read, since one image was sent; each of its fragments
		           // is trimmed, passed to trimString and appended.
		           JsonElement elmStrings = strings.get (0);
    		       if(elmStrings.isJsonArray ())
    		       {
        		        JsonArray jsaString = elmStrings.getAsJsonArray ();

                        for(int n = 0; n < jsaString.size (); n++)
                        {
                            sj.add (trimString (jsaString.get (n).getAsString ().trim ()));
                        }

                        // oneline json
                    } else if(elmStrings.isJsonObject ())
                    {
    		            JsonObject jsoString = elmStrings.getAsJsonObject ();
    		            sj.add (trimString (jsoString.toString ()));

    		            // just primitive
                    }else if(elmStrings.isJsonPrimitive ())
                    {
                        // Gson's toString gives the JSON form of the primitive, so a string value
                        // reaches trimString with its quotes.
                        sj.add (trimString (elmStrings.toString ()));

                    }
		       }

               // If the first entry is neither an array, an object nor a primitive, nothing was
               // added and this returns an empty string.
               return sj.toString ();
		    }
		}

        log.warn ("easy ocr failed. response is empty");


        return "";
	}

	protected String postProcess(String result, boolean bNumberOnly)
	{
		if (result != null && !result.isBlank ())
		{
			// Example: " A12-3 " becomes "123" when bNumberOnly and mView/ocr/numberonly are both
			// on, and "A12-3" when either is off.
			result = result.trim ();
			if (bNumberOnly && Config.getInstance ().getBoolean ("mView/ocr/numberonly", false))
			{
				result = result.replaceAll ("[^0-9]", "");
			}

			return result;
		}
		else
			return "";
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list)
	{
		List<String> result = new ArrayList<>();

        HttpPostMessenger _iPostOcr = new HttpPostMessenger (HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        JsonObject response = _iPostOcr.requestPostFiles (list).getResultAsJsonObject ();
        log.trace ("easy ocr doOCRBatched response : {}",response);
        // A null reply, a missing "Text" key or an empty array ends at the warning, and null is
        // returned instead of a list.
        if(response != null && response.has ("Text"))
        {
            JsonArray strings = response.get ("Text").getAsJsonArray ();
            // array => [["hi"," ","i"," ","a","m","m","n","o"], ["hi"," ","i"," ","a","m"]]

            if(!strings.isEmpty ())
            {
                if(strings.isJsonArray ())
                {
                    // Each entry becomes one string; entries that are JSON null match no branch
                    // and are skipped, so the result can be shorter than the list sent.
                    for(int m=0;m<strings.size ();m++)
                    {
                        JsonElement elmStrings = strings.get (m);
                        if(elmStrings.isJsonArray ())
                        {
                            StringJoiner sj = new StringJoiner ("");
                            JsonArray jsaString = elmStrings.getAsJsonArray ();
                            for(int n = 0; n < jsaString.size (); n++)
                                sj.add (trimString (jsaString.get (n).getAsString ().trim ()));
                            result.add (sj.toString ());
                        } else if(elmStrings.isJsonObject ())
                        {
                            JsonObject jsoString = elmStrings.getAsJsonObject ();
                            result.add (trimString (jsoString.toString ()));
                        } else if(elmStrings.isJsonPrimitive ())
                        {
                            result.add (trimString (elmStrings.toString ()));
                        }
                    }
                    return result;
                }
            }
        }

        log.warn ("easy ocr doOCRBatched failed. response is empty");

		return null;
	}

    @Override
    public boolean checkConnection()
    {
        // Both timeouts are set to 1000 before the check, so the check is bounded when the server
        // does not answer.
        HttpPostMessenger _iPostOcr = new HttpPostMessenger (HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        // if ocr server is not open, it need for timeout
        _iPostOcr.setTimeout (1000, 1000);
        return _iPostOcr.checkConnection ();
    }

    @Override
    public String geturl()
    {
        return addressOCR + apiOcr;
    }
}
