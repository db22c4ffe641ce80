/*
 * One statistics point, carried over GWT RPC: a date, an hour and a count. equals and hashCode
 * cover all three fields, so two points with the same date, hour and count are equal and hash
 * alike.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;
import java.util.Objects;

public class StatData implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private Date date;
	private Integer hour;
	private Long count;

	public StatData() {
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	@Override
	public int hashCode() {
		return Objects.hash(date, hour, count);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		StatData other = (StatData) obj;
		// Date equality is by millisecond value, so two points on the same day at different times
		// of day are unequal.
		return Objects.equals(date, other.date)
				&& Objects.equals(hour, other.hour)
				&& Objects.equals(count, other.count);
	}
}
