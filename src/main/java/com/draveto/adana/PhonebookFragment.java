/*
 * Lists members by name and opens a detail view for the tapped one. onCreateView decrypts each
 * entry of the "uyeler" array, which arrives as a JSON string argument, into memberHash (id to "ad
 * soyad"), sorts the names into memberArray and shows them through adapter. After the search menu
 * item is selected, a submitted query runs AttemptSearch, which posts the query with the
 * credentials, fills searchHash and searchArray the same way and shows them in a second adapter;
 * detaching the search view restores adapter. A tap maps the shown name back to its id and passes
 * it with the credentials to PhonebookDetailFragment through MainActivity.setFragment.
 */
package com.draveto.adana;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookFragment extends Fragment {
	
	ListView listView ;
	private JSONObject jsonobj;
	/**
	 * Keyed by member id; ids that repeat in the input keep only the last name, and a tap finds an
	 * id by scanning for its name.
	 */
	HashMap<Integer, String> memberHash = new HashMap<Integer, String>();
	HashMap<Integer, String> searchHash = new HashMap<Integer, String>(); // ids of the search results
	/**
	 * Sorted before the adapter is built on it, so a list position indexes this array directly in
	 * onItemClick.
	 */
	String[] memberArray = null;
	String[] searchArray = null;
	ArrayAdapter<String> adapter;
	private static final String SEARCH_URL = "https://phonebook-server.example/api/phonebookSearch";

	private View myFragmentView;
	MCrypt mcrypt = new MCrypt();

	String username;
	String password;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle bundle = this.getArguments();

		username = bundle.getString("username");
		password = bundle.getString("password");
        
		if (bundle != null) {
    		try {
    			// The member list arrives as a JSON string argument and is parsed here.
    			jsonobj = new JSONObject(bundle.getString("jsonobj"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		JSONArray members = null;
			try {
				members = jsonobj.getJSONArray("uyeler");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		for (int i = 0; i < members.length(); ++i) {
    			JSONObject m = null;
				try {
					m = members.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    			try {
					// The display name is the decrypted "ad" and "soyad" values joined by one
					// space, the same format AttemptSearch builds.
					memberHash.put(m.getInt("id"), new String(mcrypt.decrypt(m.getString("ad"))) + " " + new String(mcrypt.decrypt(m.getString("soyad"))));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		// Names are copied out of the map and sorted alphabetically, since HashMap iteration
    		// order is not defined.
    		memberArray =  new String[memberHash.size()];
    		memberHash.values().toArray(memberArray);
    		
    		Arrays.sort(memberArray);

    	}else{
            System.out.println("jsonobj : bundle bos");
    	}
		
		myFragmentView = inflater.inflate(R.layout.fragment_phonebook, container, false);
		
		listView = (ListView) myFragmentView.findViewById(R.id.phonelist);        
 
        
        // android.R.id.text1 is the TextView inside simple_list_item_1 that shows each name.
        adapter = new ArrayAdapter<String>(getActivity(), 
        		android.R.layout.simple_list_item_1, android.R.id.text1, memberArray);
        listView.setAdapter(adapter);
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	          @Override
	          public void onItemClick(AdapterView parent, View view, int position,
	              long id) 
	          {
	        	  System.out.println("selected ID orj : " + getKeyByValue(memberHash, (String) parent.getItemAtPosition(position)));

              Bundle b = new Bundle();
	        	  
	        	  b.putString("username", username);
	        	  b.putString("password", password);

	        	  // The clicked name is resolved against whichever list is currently shown
	        	  if(listView.getAdapter() == adapter){
	        		  	System.out.println("adapter : adapter");
	        		  
	        		  	b.putInt("memberId", getKeyByValue(memberHash, memberArray[position]));
	        	  }else{
	        		  	System.out.println("adapter : searchAdapter");
	        		  b.putInt("memberId", getKeyByValue(searchHash, searchArray[position]));
	        	  }

	        	  // The bundle carries the credentials and the resolved memberId that
	        	  // PhonebookDetailFragment reads from its arguments.
	        	  Fragment fragment = new PhonebookDetailFragment();
					
                ((MainActivity)getActivity()).setFragment(0, fragment, b, "");
	        	  
	           }
        
        });
        
		return myFragmentView;
    }
	
	 @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
         // fragment.
         setHasOptionsMenu(true);
      }
	 
	 /**
	  * Returns the first key whose value equals the given one, scanning in map iteration order, or
	  * null if none matches; value must be non-null. For {7="Ali Kaya"} and "Ali Kaya" it returns
	  * 7.
	  */
	 public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		    for (Map.Entry<T, E> entry : map.entrySet()) {
		        if (value.equals(entry.getValue())) {
		            return entry.getKey();
		        }
		    }
		    return null;
		}

	 /**
	  * Set in onQueryTextSubmit just before AttemptSearch runs and read in its doInBackground.
	  */
	 String searchString;
	 
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);
        menuItem.setVisible(true);
	    
	    SearchView searchView= (SearchView) menuItem.getActionView();
	    searchView.setQueryHint("Arama");

	    // search_src_text is the SearchView's text field; only its hint color is changed here.
	    EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
	    searchEditText.setHintTextColor(getResources().getColor(R.color.nliveo_white));
	    
	    searchView.setOnQueryTextListener(onQuerySearchView);
	    // Closing the search view removes it from the window, and the full member list is put
	    // back.
	    searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
	      @Override
	      public void onViewDetachedFromWindow(View v) {

	        System.out.println("search was detached/closed");          
	        getActivity().runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	            listView.setAdapter(adapter);
	          }
	        });              
	      }

	      @Override
	      public void onViewAttachedToWindow(View v) {
	      }
	    });       
	    
	    // Reset whenever the menu is built, so a query is only sent after the search item has been
	    // selected again.
	    mSearchCheck = false;
	  }
	 
	 private SearchView.OnQueryTextListener onQuerySearchView = new SearchView.OnQueryTextListener() {
	      
		 @Override
		 public boolean onQueryTextSubmit(String s) {
			 if (mSearchCheck) {
				 System.out.println("Search : " + s);
				 searchString = s;
				 new AttemptSearch().execute();
			 }
			 // Returning false leaves the SearchView's default submit handling in place.
			 return false;
		 }
		
		 @Override
		 public boolean onQueryTextChange(String s) {
			 // Typing alone never filters the list; only a submitted query triggers a search.
			 return false;
		 }
	 };
	
	 private boolean mSearchCheck;
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    System.out.print("phonebook fragment click: " + item.getItemId());
	    
	    switch(item.getItemId()) {
	    	case R.id.menu_search:
	    		mSearchCheck = true;
	    		break;
	    	default:
	    		
	    		break;
	        
	    }
	    // Every item is reported as handled, including ones not matched by the switch.
	    return true;
	 }
	 
	 /**
		 * Background Async Task that searches the phonebook by making an HTTP request
		 * */
		JSONParser jsonParser = new JSONParser();
		private ProgressDialog pDialog;
		/**
		 * Returns "OK" for a non-empty result, "NOT" for an empty or null reply and null on any
		 * exception; onPostExecute only dismisses the dialog.
		 */
		class AttemptSearch extends AsyncTask<String, String, String> {

			boolean failure = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage("Sunucuya ulaşılıyor...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				pDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {
				try {
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("password", password));
					params.add(new BasicNameValuePair("search", searchString));
					Log.d("request!","starting");
					
					
					JSONArray json = jsonParser.makeHttpsRequest(
							SEARCH_URL, "POST", params);
					
					if (json != null) 
					{
						if (json.length() > 0) 
						{
							Log.d("Search Successful!", json.toString());
							
							// Result names are built the same way as the memberHash values, and
							// searchHash keeps each with its id for a click to resolve.
							List<String> searchTemp = new ArrayList<String>();
							
							// searchTemp grows by one per iteration, so searchTemp.get(i) is the
							// name just added for this object's id.
							for(int i=0; i<json.length(); i++){
								JSONObject obj = json.getJSONObject(i);
								searchTemp.add(new String(mcrypt.decrypt(obj.getString("ad")))
										+ " "
										+ new String(mcrypt.decrypt(obj.getString("soyad"))));
								searchHash.put(obj.getInt("id"), searchTemp.get(i));
							}
							
							searchArray =  new String[searchTemp.size()];
							searchTemp.toArray(searchArray);
				    		
				    		// Sorting the array does not affect searchHash, which maps each id to
				    		// its name rather than to a position.
				    		Arrays.sort(searchArray);

				    		// Built off the UI thread; only the setAdapter call is posted to the
				    		// UI thread.
				    		final ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(getActivity(), 
									android.R.layout.simple_list_item_1, android.R.id.text1, searchArray);
							
							getActivity().runOnUiThread(new Runnable() {
					              public void run() {
					            	  
					            	  listView.setAdapter(searchAdapter);
					            	  
								  }
							});     
							
							return "OK";
						} else
						{
							// If the fragment is detached, getActivity() returns null; the
							// exception is caught here so the task still logs and returns "NOT".
							try
							{
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getActivity(),"Giriş Hatalı",Toast.LENGTH_SHORT).show();
									}
								});
							} catch (Exception e) {
				                e.printStackTrace();
				            }
							Log.d("Login Failure!", "null1");
						}
					} else
					{
						Log.d("Login Failure!", "null2");
					}
				} catch (Exception e)
				{
						e.printStackTrace();
						return null;
				}
				return "NOT";
			}

			protected void onPostExecute(String file_url) {
				// Dismissed whatever the result, including when the request threw.
				pDialog.dismiss();
			}
		}
	
}
