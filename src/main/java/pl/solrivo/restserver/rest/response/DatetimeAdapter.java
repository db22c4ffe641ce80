/*
 * Converts between Date and text holding the date and the time to the second, for JAXB properties
 * that name this class as their adapter.
 */
package pl.solrivo.restserver.rest.response;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a date and time to the text "yyyy-MM-dd HH:mm:ss" and back.
 */
public class DatetimeAdapter extends XmlAdapter<String, Date>
{
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public DatetimeAdapter()
	{
	}

	@Override
	public Date unmarshal(String value) throws Exception
	{
		// Missing, empty or blank text yields null.
		if ( value == null || value.trim().length() == 0 ) return null;
		// Text that holds only a date runs out before the time fields, so parse throws
		// ParseException.
		return new SimpleDateFormat(DATETIME_FORMAT).parse(value.trim());
	}

	@Override
	public String marshal(Date value) throws Exception
	{
		if ( value == null ) return null;
		return new SimpleDateFormat(DATETIME_FORMAT).format(value);
	}
}
