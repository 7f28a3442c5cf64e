/*
 * Talks to a second OCR server configured under its own key. process sends a single image as a
 * base64 string in a JSON body and reads the "raw_text" field. doOCRBatched posts the images as
 * files and reads a "Text" array whose entries are lists of [text, scores] pairs.
 * doOCR4Search_Process calls process once per captured image, cleans each result with postProcess
 * and may save the capture.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_PaddleTest extends OCR_Base
{
    protected static Logger log = LoggerFactory.getLogger(OCR_PaddleTest.class);

    String addressOCR = Config.getInstance().getString("common/server/OCR/paddletest/connect");
    String apiOcr = "/ocr";
    
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured)
	{
	    Config cfg = Config.getInstance ();
	    
		List<String> result = new ArrayList<String> ();

		// Calling process once per image keeps the results in captured order, with an empty string
		// for any image whose request threw.
		for (BufferedImage capturedBI : captured)
		{
			String strRecogText = "";

			// OCR
			try
			{
				strRecogText = process (capturedBI);
			} catch (Exception e)
			{
				log.warn ("OCR process failed." , e);
			}

			// Digit-only filtering can apply only to the image that is the same object as the
			// list's first element.
			strRecogText = postProcess (strRecogText, capturedBI == captured.getFirst ());
			
			if(cfg.getBoolean ("mView/ocr/storecapture", false))
            {
                if(strRecogText.isBlank ())
                    storeCaptured ("paddleOCR(" + strRecogText + ")_doOCR4Search_OCRfailed", strRecogText, source, capturedBI, null, null);
                else
                    storeCaptured ("paddleOCR(" + strRecogText + ")_doOCR4Search", strRecogText, source, capturedBI, null, null);
            }
			
			result.add (strRecogText);
		}

		return result;
	}

	protected String process(BufferedImage img) throws Exception
	{
		log.warn("paddle ocr process ---- start");

		HttpPostMessenger _iPostOcr = new HttpPostMessenger (HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);

		// The image is turned into a string by ImgProc.bi2str and sent as the image_base64
		// property of a JSON object.
		String img_b64 = ImgProc.bi2str (img);

		JsonObject request = new JsonObject ();
		request.addProperty ("image_base64",img_b64);
		log.trace ("request = {}", request);
		APIResult response = _iPostOcr.requestPost (request);


		log.trace ("paddle ocr (test) response : {}",response);
		JsonObject result = response.getResultAsJsonObject ();
		// A null parsed reply returns an empty string here, without the warning below.
		if(result == null)
		{
			return "";
		}
		if(result.has ("raw_text"))
		{
			// raw_text is returned untrimmed; postProcess trims it afterwards and may strip
			// non-digits.
			return result.get ("raw_text").getAsString ();
		}

        log.warn ("paddle test ocr failed. response is empty");

        return "";
	}

	protected String postProcess(String result, boolean bNumberOnly)
	{
		if (result != null && !result.isBlank ())
		{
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
		log.trace ("paddle ocr doOCRBatched response : {}",response);
		if(response != null && response.has ("Text"))
		{
			JsonArray strings = response.get ("Text").getAsJsonArray ();
			// each element is an array of [text, [scores]] entries; only the text is taken

			if(!strings.isEmpty ())
			{
				if(strings.isJsonArray ())
				{
					for (int m = 0; m < strings.size (); m++)
					{
						JsonElement elmStrings = strings.get (m);
						if(elmStrings.isJsonArray ())
						{
							StringJoiner sj = new StringJoiner ("");
							JsonArray jsaString = elmStrings.getAsJsonArray ();
							for (int n = 0; n < jsaString.size (); n++)
							{
								// Each entry must itself be an array with the text at index 0; a
								// non-array entry makes getAsJsonArray throw, and this method does
								// not catch the exception.
								JsonArray jsaOneString = jsaString.get (n).getAsJsonArray ();
								sj.add (trimString (jsaOneString.get (0).getAsString ().trim ()));
							}
							// For an entry holding the pairs for "ab" and "c", the two texts are
							// trimmed, passed through trimString and joined with no separator.
							result.add (sj.toString ());
						}
						else if(elmStrings.isJsonObject ())
						{
							JsonObject jsoString = elmStrings.getAsJsonObject ();
							result.add (trimString (jsoString.toString ()));
						}
						else if(elmStrings.isJsonPrimitive ())
						{
							result.add (trimString (elmStrings.toString ()));
						}
					}
					return result;
				}
			}
		}

        log.warn ("paddle ocr doOCRBatched failed. response is empty");

		// On a missing or empty reply this returns the empty list, not null as the easy OCR class
		// does.
		return result;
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
