/*
 * Builds a country picker list for the client: every ISO two-letter country code known to the JDK
 * becomes a country name in the language the action asks for, giving a name-to-code map plus a
 * sorted list of names without duplicates. The handler holds no state and reads only JDK locale
 * data.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.GetCountryList;
import pl.solrivo.hm.WebViewer.shared.rpc.GetCountryListResult;

@ActionHandlerBean
public class GetCountryListHandler implements ActionHandler<GetCountryList, GetCountryListResult>
{

  @Override
  public GetCountryListResult execute(GetCountryList action, ExecutionContext context) throws ActionException
  {
    Log.debug("> GetCountryList::Request: " + action.toString());
    Map<String, String> response = new HashMap<String, String>();
    List<String> ordered = new ArrayList<String>();
    for(String isoCountry : Locale.getISOCountries())
    {
      // A locale with an empty language and only the country set lets the JDK report that
      // country's three-letter code and its display name.
      Locale l = new Locale("", isoCountry);
      String c3 = l.getISO3Country();
      String c2 = l.getCountry();
      // The display locale comes from the action, so getLanguage and getCountry must be non-null;
      // for example "PL" and "pl" become "pl" and "PL", which gives Polish country names.
      String c = l.getDisplayCountry(new Locale(action.getLanguage().toLowerCase(), action.getCountry().toUpperCase()));
      // Codes that lack a three-letter code or a localized name are left out of both the map and
      // the list.
      if (!"".equals(c3) && !"".equals(c2) && !"".equals(c))
      {
        // If two codes share one display name, the later code in getISOCountries order overwrites
        // the earlier one in the map.
        response.put(c, c2);
        ordered.add(c);
      }
    }
    // Passing the names through a HashSet drops repeated names, so the list holds the same names
    // as the map's keys.
    final HashSet<String> h = new HashSet<String>();
    h.addAll(ordered);
    ordered.clear();
    ordered.addAll(h);
    // Natural String order compares UTF-16 code units and not locale collation, so a name starting
    // with "Ä" sorts after one starting with "Z".
    Collections.sort(ordered);
    Log.debug("< GetCountryList::Response: " + (response == null ? "Error" : "Ok"));
    GetCountryListResult result = new GetCountryListResult();
    result.setCountryToISOMap(response);
    result.setCountryOrderedList(ordered);
    return result;
  }

  public void rollback(GetCountryList action, GetCountryListResult result, ExecutionContext context) throws ActionException
  {
  }

  public Class<GetCountryList> getActionType()
  {
    return GetCountryList.class;
  }
}
