/*
 * Serialises an ordered list of body parts into one multipart byte array delimited by a boundary.
 * getBytes walks the parts in list order, writing for each a boundary line, its header lines, a
 * blank line and its raw body, then appends a closing boundary; equals and hashCode use both the
 * boundary and the part list.
 */
package pl.solrivo.containerserver.landevice.multipart;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Multipart {

	/**
	 * CRLF that ends the boundary and header lines, and that comes before every boundary after the
	 * first.
	 */
	private static final String SEPARATOR = "\r\n";
	
	private static Logger log = Logger.getLogger(Multipart.class);
	
	private List<BodyPart> parts = new ArrayList<BodyPart>();
	private String boundry;
	
	public Multipart(String boundry) {
		this.boundry = boundry;
	}
	
	public List<BodyPart> getParts() {
		return parts;
	}
	public void setParts(List<BodyPart> parts) {
		this.parts = parts;
	}

	public void addPart(BodyPart part) {
		parts.add(part);
	}
	
	public String getBoundry() {
		return boundry;
	}

	public void setBoundry(String boundry) {
		this.boundry = boundry;
	}

	public byte[] getBytes() {
		// Returns null, not an empty array, when there are no parts or no usable boundary.
		if(parts.isEmpty()) {
			log.debug("There is no body parts to build body");
			return null;
		}
		
		if(boundry == null || boundry.isEmpty()) {
			log.debug("Boundry can not be empty");
			return null;
		}
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		boolean first = true;
		// loop over parts
		for(BodyPart part : parts) {
			
			log.debug(new StringBuilder("processing part: ").append(part));
			
			StringBuilder partHeaders = new StringBuilder();
			
			// The CRLF that ends the previous body is written here rather than after each body, so
			// the first boundary has none before it.
			if(!first) {
				partHeaders.append(SEPARATOR);
			}
			first = false;
			
			// add boundry with separator
			partHeaders.append("--").append(boundry).append(SEPARATOR);
			
			// loop over headers
			for(Map.Entry<String, String> header : part.getHeaders().entrySet()) {
				partHeaders.append(header.getKey())
						   .append(": ")
						   .append(header.getValue())
						   .append(SEPARATOR);
			}
			
			// Blank line that ends the headers, written even for a part with no headers.
			partHeaders.append(SEPARATOR);
			
			log.debug(new StringBuilder("prepared headers:\n").append(partHeaders.toString()));
			
			// String.getBytes() with no argument encodes with the platform default charset.
			byte[] hdr = partHeaders.toString().getBytes();
			outputStream.write(hdr, 0, hdr.length);
			
			// A null body writes nothing, so the part ends right after the blank line.
			if(part.getBody() != null) {
				outputStream.write(part.getBody(), 0, part.getBody().length);
			}	
		}
		
		// write closing boundry
		String endBoundry = new StringBuilder()
							.append(SEPARATOR)
							.append("--").append(boundry).append("--").append(SEPARATOR)
							.toString();
		// The closing boundary carries a trailing "--" and, like the others, its own leading CRLF.
		outputStream.write(endBoundry.getBytes(), 0, endBoundry.getBytes().length);
			
		return outputStream.toByteArray();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((boundry == null) ? 0 : boundry.hashCode());
		result = prime * result + ((parts == null) ? 0 : parts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Multipart other = (Multipart) obj;
		if (boundry == null) {
			if (other.boundry != null)
				return false;
		} else if (!boundry.equals(other.boundry))
			return false;
		if (parts == null) {
			if (other.parts != null)
				return false;
		} else if (!parts.equals(other.parts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("Multipart [parts=")
					.append(parts).append(", boundry=")
					.append(boundry).append("]")
					.toString();
	}
}
