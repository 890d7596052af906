package no.dalraro.ecp.cds.actions;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import no.dalraro.ecp.cds.Config;
import no.dalraro.ecp.cds.state.Component;
import no.dalraro.ecp.cds.state.MessagePathFilter;
import no.dalraro.ecp.cds.state.MessagePathInfo;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.EcpHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMessagePaths{

	/**
	 * Prints {@link MessagePathInfo} entries as a table.
	 *
	 */
	public static class Print {

		/**
		 * Prints the message paths of the given components
		 * @param components The components whose message paths are printed
		 * @param messagePathFilter Filter holding sort and limit settings
		 * @param echo Whether anything is printed at all
		 */
		public static void printMP(List<Component> components, MessagePathFilter messagePathFilter, boolean echo) {
    		// Row numbers start at 1 and run across all components, not per component.
    		int i = 1;

			// This includes skipped paths, so column widths also fit rows that are filtered out.
			List<MessagePathInfo> mpiList = components.stream().flatMap(c->c.getMpiMap().values().stream()).collect(Collectors.toList());

    		if (echo) {
    			String codeHd = "Code (1)";
    			String validHd = "Valid (2)";
    			String connectedHd = "Connected (3)";
    			String localHd = "Local (4)";
    			String activeHd = "Active (5)";
    			String brokerHd = "Broker (6)";
    			String messageTypeHd = "Message type (7)";
    			String sendersHd = "Senders (8)";

    			int codeWidth = Math.max(components.stream().mapToInt(m -> m.getCode().length()).max().orElse(0), codeHd.length());
    			int validWidth = validHd.length();
    			int connectedWidth = connectedHd.length();
    			int localWidth = localHd.length();
    			int activeWidth = activeHd.length();
    			
    			int brokerWidth = Math.max(mpiList.stream().mapToInt(m -> m.getBroker().length()).max().orElse(0),  brokerHd.length());
    			int msgTypeWidth = Math.max(mpiList.stream().mapToInt(m -> m.getMessageType().length()).max().orElse(0), messageTypeHd.length());
    			int sendersWidth = Math.max(mpiList.stream().mapToInt(m -> m.getSenders().length()).max().orElse(0), sendersHd.length());

    			// The 4 is the "#" column. The 24 is the eight " | " separators of three
    			// characters each between the nine columns.
    			int totalWidth = codeWidth + validWidth + connectedWidth + localWidth + activeWidth + brokerWidth + msgTypeWidth + sendersWidth + 4 +24;

    			System.out.println(
    					String.format("%-4s | %-" + codeWidth + "s | %-" + validWidth + "s | %-" + connectedWidth + "s | %-" + localWidth + "s | %-" + activeWidth + "s | %-" + brokerWidth + "s | %-" + msgTypeWidth + "s | %-" + sendersWidth + "s", "#", codeHd, validHd, connectedHd, localHd, activeHd, brokerHd, messageTypeHd, sendersHd) + " (" + LocalDateTime.now().format(Const.localTmsSec) + ")");
    			System.out.println("-".repeat(totalWidth));

    			List<MessagePathInfo> filteredMpiList = new ArrayList<>();
    			for (Component c: components) {
    				for (MessagePathInfo mpi: c.getMpiMap().values()) {
    					if (mpi.isSkip()) continue;
    					filteredMpiList.add(mpi);
    				}
    			}

    			// The numbers in the column headers are the sort keys; a minus sign reverses the
    			// order.
    			List<MessagePathInfo> sortedCList = sortComponents(filteredMpiList, messagePathFilter.getMsrt().number());

    			// A limit of zero or less shows every row. Otherwise the first n rows are taken
    			// after sorting.
    			List<MessagePathInfo> limitedCList =
    					messagePathFilter.getMlim().number() > 0 ? sortedCList.subList(0, Math.min(messagePathFilter.getMlim().number(), sortedCList.size())) : sortedCList;

    					for (MessagePathInfo mpi : limitedCList) {

    						String validStr     = mpi.isValid() ? "Y" : "N";
    						// A null connected or local state is printed as "?".
    						String connectedStr = (mpi.isConnected() == null) ? "?"  : (mpi.isConnected()) ? "Y" : "N";
    						String localStr     = (mpi.isLocal() == null)     ? "?"  : (mpi.isLocal())     ? "Y" : "N";
    						String activeStr    = mpi.isActive() ? "Y" : "N";

    						String sb = String.format("%-4d |", i)
    								+ String.format(" %-" + codeWidth + "s |", mpi.getCode())
    								+ String.format(" %-" + validWidth + "s |", validStr)
    								+ String.format(" %-" + connectedWidth + "s |", connectedStr)
    								+ String.format(" %-" + localWidth + "s |", localStr)
    								+ String.format(" %-" + activeWidth + "s |", activeStr)
    								+ String.format(" %-" + brokerWidth + "s |", mpi.getBroker())
    								+ String.format(" %-" + msgTypeWidth + "s |", mpi.getMessageType())
    								+ String.format(" %-" + sendersWidth + "s", mpi.getSenders());

    						System.out.println(sb);

    						i++;
    					}
    		}
    	}

		/**
		 * Sorts mplist by attribute
		 * @param mpiList The list to sort
		 * @param sort The sort parameter of attribute name. Descending order by putting a '-' before the number
		 * @return mpiList sorted as specified. In case of a bad sort parameter the unsorted list will be returned
		 */
		private static List<MessagePathInfo> sortComponents(List<MessagePathInfo> mpiList, int sort) {
			// This sorts in place and relies on the stable List.sort. Boolean keys put false
			// before true. Null connected or local values come first ascending and last when
			// reversed. Any value outside ±1..8 leaves the list in its built order.
			if (sort > 0) {
				switch (sort) {
					case 1: mpiList.sort(Comparator.comparing(MessagePathInfo::getCode)); break;
					case 2: mpiList.sort(Comparator.comparing(MessagePathInfo::isValid)); break;
					case 3: mpiList.sort(Comparator.comparing(MessagePathInfo::isConnected, Comparator.nullsFirst(Comparator.naturalOrder()))); break;
					case 4: mpiList.sort(Comparator.comparing(MessagePathInfo::isLocal, Comparator.nullsFirst(Comparator.naturalOrder()))); break;
					case 5: mpiList.sort(Comparator.comparing(MessagePathInfo::isActive)); break;					
					case 6: mpiList.sort(Comparator.comparing(MessagePathInfo::getBroker)); break;
					case 7: mpiList.sort(Comparator.comparing(MessagePathInfo::getMessageType)); break;
					case 8: mpiList.sort(Comparator.comparing(MessagePathInfo::getSenders)); break;
				}
			} else if (sort < 0){
				switch (sort) {
					case -1: mpiList.sort(Comparator.comparing(MessagePathInfo::getCode).reversed()); break;
					case -2: mpiList.sort(Comparator.comparing(MessagePathInfo::isValid).reversed()); break;
					case -3: mpiList.sort(Comparator.comparing(MessagePathInfo::isConnected, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()); break;
					case -4: mpiList.sort(Comparator.comparing(MessagePathInfo::isLocal, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()); break;
					case -5: mpiList.sort(Comparator.comparing(MessagePathInfo::isActive).reversed()); break;					
					case -6: mpiList.sort(Comparator.comparing(MessagePathInfo::getBroker).reversed()); break;
					case -7: mpiList.sort(Comparator.comparing(MessagePathInfo::getMessageType).reversed()); break;
					case -8: mpiList.sort(Comparator.comparing(MessagePathInfo::getSenders).reversed()); break;
				}
			}

			return mpiList;
		}

	}

	/**
	 * Retrieves data to populate {@link MessagePathInfo} entries of the components<br>
	 *
	 */
	public static class Retrieve {
		

		/**
		 * Retrieves message path details from an ECP module and populates the list.
		 *
		 * @param cList The components to populate.
		 * @param config Connection settings.
		 * @param messagePathFilter Filter for message path attributes.
		 * @return The updated list with retrieved message path data.
		 * @throws NoSuchAlgorithmException 
		 * @throws IOException 
		 * @throws KeyManagementException 
		 */
		public static List<Component> retrieveAndFilter(List<Component> cList, Config config, MessagePathFilter messagePathFilter) throws NoSuchAlgorithmException, IOException, KeyManagementException {

			//Retrieve the module's own paths, marked as local
			retrievePaths(cList, config, "/ECP_MODULE/paths?count=9999&page=0", true);

			//Retrieve directory paths, marked as not local
			retrievePaths(cList, config, "/ECP_MODULE/directory/paths?count=9999&page=0", false);

			// This must run after both retrievals. It sets connected, active and skip on the
			// merged maps.
			updateMPdata(cList, messagePathFilter);

			return cList;
		}

		/**
		 * Retrieves message path details from an ECP module and updates the component list.
		 *
		 * @param cList     The list of {@link Component} objects to be updated.
		 * @param config    Connection configuration.
		 * @param mpURLPath The URL to query for message path information.
		 * @param local     Flag indicating whether paths are local.
		 * 
		 * @return The updated list of components.
		 * 
		 * @throws NoSuchAlgorithmException If the SSL context cannot be created.
		 * @throws KeyManagementException If there is an issue retrieving keys.
		 * @throws IOException If an I/O error occurs during the HTTP request.
		 */
		private static List<Component> retrievePaths(List<Component> cList, Config config, String mpURLPath, boolean local) throws NoSuchAlgorithmException, KeyManagementException, IOException {

			// http is used only when "suggest" is set to something other than "tls"; a missing
			// value means https.
			String protocol = config.get("suggest") == null ? "https" : (config.get("suggest").equals("tls") ? "https" : "http");
			URL mpURL = new URL(protocol,
					config.get("host"),
					Integer.parseInt(config.get("port")),
					mpURLPath);

			String response = EcpHTTP.getECPHTTResponse("GET", mpURL, config.get("user"), config.get("password"), null);

			// This only prints the problem. The JSONObject constructor below still throws on a
			// body that is not a JSON object.
			if (!response.trim().startsWith("{") || !response.trim().endsWith("}")) {
				System.out.println("Error occured when trying to retrieve url: " + mpURL);
				System.out.println("Response:\n" + response);
			}

			// Parse the JSON string into a JSONObject
			JSONObject jsonObject = new JSONObject(response);

			// Get the data array from the JSON object
			JSONArray dataArray = jsonObject.getJSONArray("data");

			// Iterate through the data array
			for (int i = 0; i < dataArray.length(); i++) {
				// Get each object from the data array
				JSONObject dataObject = dataArray.getJSONObject(i);

				// Get the required attributes
				Integer id = dataObject.getInt("id");

				String broker      = dataObject.getString("broker"); 
				String messageType = dataObject.getString("messageType"); 
				// This is a comma-separated list. Each entry is trimmed and matched to a component
				// code, and receivers with no matching component are ignored.
				String receivers    = dataObject.getString("receiver"); 
				String validFrom    = dataObject.isNull("validFrom") ? null : dataObject.getString("validFrom"); 
				String validTo      = dataObject.isNull("validTo") ? null : dataObject.getString("validTo"); 

				Integer tmpId = id;

				// Process the attributes
				for (String receiver: receivers.split(",")) {

					// Find the corresponding receiver in cList
					Component component = cList.stream()
							.filter(c -> c.getCode().equals(receiver.trim()))
							.findFirst()
							.orElse(null);

					if ( component != null) {

						JSONArray sendersArray = dataObject.getJSONArray("senders");

						List<String> senders = new ArrayList<>();
						for (int j = 0; j < sendersArray.length(); j++) {
							senders.add(sendersArray.getString(j));  // Adding all values in the senders array to the List
						}

						Map<Integer, MessagePathInfo> mpiMap = component.getMpiMap();

						//Check if same message path also exists as a local path
						boolean cmpExportedOk = false;
						// This only works because local paths are loaded first; the directory pass
						// looks for a matching local entry and replaces it.
						if (!local) {
							// Multiply id by 100000
							id = tmpId * 100000;

							// If a matching local path is found it is replaced by this one
							Integer existingId = existingMP(mpiMap, broker, messageType, senders, validFrom, validTo);
							if (existingId != null) {
								cmpExportedOk = true;
								mpiMap.remove(existingId);
							}
						}
						
						// Y means the path was found only locally. N means a local path with the
						// same broker, message type and senders was also found in the directory. ?
						// means the path is directory-only.
						Boolean localStatus;
						if (local) {
							localStatus = true;
						} else if (cmpExportedOk) {
							localStatus = false;
						} else {
							localStatus = null;
						}

						MessagePathInfo mpi = new MessagePathInfo(id, broker, messageType, senders, validFrom, validTo, localStatus);
						mpiMap.put(id, mpi);
					}
					// This advances for every receiver, including those not in cList, so key
					// offsets follow each receiver's position in the list.
					tmpId++;
				}
			}

			return cList;
		}

		/**
		 * A match needs equal broker, message type and senders. The senders are compared as one
		 * comma-joined string, so their order matters. The first match in map iteration order is
		 * returned.
		 */
		private static Integer existingMP(Map<Integer, MessagePathInfo> mpiMap, String broker, String messageType, List<String> senders, String validFrom, String validTo) {
			// Convert senders list to a comma-separated string
			String sendersStr = senders.stream().collect(Collectors.joining(","));

			// Iterate over the map to find a matching MessagePathInfo
			for (Integer id : mpiMap.keySet()) {
				MessagePathInfo mpi = mpiMap.get(id);
				if (mpi.getBroker().equals(broker) &&
						mpi.getMessageType().equals(messageType) &&
						mpi.getSenders().equals(sendersStr)) {

					// Found a matching MessagePathInfo, return the id
					return id;
				}
			}

			return null;  // Return null if no matching MessagePathInfo is found
		}

		/**
		 * Updates MP data.
		 *
		 * @param components The list of components.
		 * @param messagePathFilter Filter deciding which message paths are skipped.
		 */
		private static void updateMPdata (List<Component> components, MessagePathFilter messagePathFilter) {
			// Two passes are needed. Connected must be known for every path before either active
			// rule can be applied.
			for (Component c: components) {
				Map<Integer, MessagePathInfo> mpiMap = c.getMpiMap();
				boolean activeStarMP = false;

				//Set connected
				for (MessagePathInfo mpi: mpiMap.values()) {
					// A broker missing from the component's connected map yields null, shown as
					// "?".
					mpi.setConnected(c.getConnectedMap().get(mpi.getBroker()));

					//Set active
					if (!activeStarMP && mpi.getMessageType().equals("*") && mpi.isValid() && mpi.isConnected() != null && mpi.isConnected()) {
						mpi.setActive(true);
						activeStarMP = true;
					}

					//Set code
					mpi.setCode(c.getCode());

				}

				//Set active per message type and apply filter
				Set<String> messageTypeActiveSet = new HashSet<>();
				int mpCount = 0;

				for (MessagePathInfo mpi: mpiMap.values()) {

					//Convert to Y/N/? flags
					String validStr     = mpi.isValid()              ? "Y" : "N";
					String connectedStr = (mpi.isConnected() == null) ? "?" : (mpi.isConnected()) ? "Y" : "N";
					String localStr     = (mpi.isLocal() == null)     ? "?" : (mpi.isLocal())     ? "Y" : "N";

					//Set active if all other look ok
					if (!activeStarMP && !messageTypeActiveSet.contains(mpi.getMessageType()) &&
							!mpi.getMessageType().equals("*") &&
							validStr.equals("Y") && connectedStr.equals("Y")) {
						mpi.setActive(true);
						messageTypeActiveSet.add(mpi.getMessageType());
					}

					//Read active after possible update
					String activeStr = mpi.isActive() ? "Y" : "N";

					boolean skip = skip(messagePathFilter, c, mpi, validStr, connectedStr, localStr, activeStr);

					mpi.setSkip(skip);

					// mpCount counts only the paths left visible after filtering.
					mpCount += skip ? 0 : 1;
				}

				c.setMpCount(mpCount);
			}
		}

		/**
		 * Determines whether a component or its message path should be skipped based on filters.
		 *
		 * @param messagePathFilter The message path filter.
		 * @param c The component being inspected.
		 * @param mpi The message path information.
		 * @param validStr The validity status as a string.
		 * @param connectedStr The connectivity status as a string.
		 * @param localStr The local status as a string.
		 * @param activeStr The active status as a string.
		 * @return True if the message path should be skipped, false otherwise.
		 */		
		private static boolean skip(MessagePathFilter messagePathFilter, Component c, MessagePathInfo mpi, String validStr, String connectedStr, String localStr, String activeStr) {
			if (messagePathFilter.getMsta().arg() != null) {
				// A status filter shorter than four characters is padded with 'A', so the missing
				// positions accept any value.
				String stat = messagePathFilter.getMsta().arg().toUpperCase() + "AAAA";

				// Positions are valid, connected, local, active, and 'A' accepts any value.
				// For example, "YAAY" keeps valid, active paths regardless of connected and local.
				if (!stat.substring(0,1).equals(validStr)     && stat.charAt(0) != 'A') { return true; }
				if (!stat.substring(1,2).equals(connectedStr) && stat.charAt(1) != 'A') { return true; }
				if (!stat.substring(2,3).equals(localStr)     && stat.charAt(2) != 'A') { return true; }
				if (!stat.substring(3,4).equals(activeStr)    && stat.charAt(3) != 'A') { return true; }

			}

			if (messagePathFilter.getMcod().arg() != null) {
				if (skipRegexp(messagePathFilter.getMcod().arg(), c.getCode()))		{ return true; }
			}

			if (messagePathFilter.getMbro().arg() != null) {		
				if (skipRegexp(messagePathFilter.getMbro().arg(), mpi.getBroker()))			{ return true; }
			}

			if (messagePathFilter.getMtyp().arg() != null) {
				if (skipRegexp(messagePathFilter.getMtyp().arg(), mpi.getMessageType()))	{ return true; }
			}

			return false;
		}

		/**
		 * Determines whether a value should be skipped based on a regular expression filter.
		 *
		 * @param filterValue The regex filter value.
		 * @param compValue The value to compare against the filter.
		 * @return True if the value should be skipped, false otherwise.
		 */
		private static  boolean skipRegexp(String filterValue, String compValue) {
			boolean negate = false;
			// A leading "!" inverts the result. A lone "!" is kept and used as the pattern itself.
			if (filterValue.startsWith("!") && filterValue.length() > 1) {
				negate = true;
				filterValue = filterValue.substring(1);
			}

			Pattern pattern = Pattern.compile(filterValue);
			Matcher matcher = pattern.matcher(compValue);
			boolean skip = false;

			// find() matches anywhere in the value, so anchors are needed for whole-value
			// matching. For example, "!^NO" skips codes that start with NO.
			if (!matcher.find()) {
				skip = true;
			}

			return negate ? !skip : skip;
		}

	}
}
