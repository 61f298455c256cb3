package gov.va.med.cds.response.util;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Checks a clinical data response for an error section.
 */
public class ResponseErrorSectionExtractor
{
	/**
	 * Throws IllegalStateException with the error texts when the response holds
	 * errorSection/error, or when it does not parse.
	 */
	public void checkForErrorsInResponse(String aResponse)
	{
		Document document;
		try
		{
			document = DocumentHelper.parseText(aResponse);
		}
		catch (DocumentException e)
		{
			throw new IllegalStateException("Response does not parse: " + e.getMessage(), e);
		}
		List<Node> errors = document.selectNodes("/clinicalData/errorSection/error");
		if (!errors.isEmpty())
		{
			StringBuilder texts = new StringBuilder("Response has errors:");
			for (Node error : errors)
			{
				texts.append(' ').append(error.getText());
			}
			throw new IllegalStateException(texts.toString());
		}
	}
}
