/*
 * Converts between Date and date-only text for JAXB properties that name this class as their
 * adapter.
 */
package pl.solrivo.restserver.rest.response;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a date to the text "yyyy-MM-dd" and back.
 */
public class DateAdapter extends XmlAdapter<String, Date>
{
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	public DateAdapter()
	{
	}

	@Override
	public Date unmarshal(String value) throws Exception
	{
		// Missing, empty or blank text yields null instead of a parse error.
		if ( value == null || value.trim().length() == 0 ) return null;
		// A fresh formatter on each call means no SimpleDateFormat state is shared between
		// threads.
		return new SimpleDateFormat(DATE_FORMAT).parse(value.trim());
	}

	@Override
	public String marshal(Date value) throws Exception
	{
		if ( value == null ) return null;
		return new SimpleDateFormat(DATE_FORMAT).format(value);
	}
}
