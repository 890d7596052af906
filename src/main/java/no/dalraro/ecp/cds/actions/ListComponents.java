/*
 * Fetches the active components from an ECP module over HTTP or HTTPS and adds sync statistics to
 * the local endpoints. It then hands the list to message-path retrieval, narrows it through a
 * fixed chain of filters, sorts it, caps its length and can print it as a table.
 * Retrieve.retrieveAndFilter drives the whole pipeline, and its result is what
 * Print.printToConsole expects. Each filter returns its input list unchanged when its option is
 * unset, so a later stage may receive and reorder the very list an earlier stage produced.
 * VersionComparator serves both the version filter and the version sort, so both read versions the
 * same way.
 */
package no.dalraro.ecp.cds.actions;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dalraro.ecp.cds.Config;
import no.dalraro.ecp.cds.state.CertInfo;
import no.dalraro.ecp.cds.state.Component;
import no.dalraro.ecp.cds.state.ComponentFilter;
import no.dalraro.ecp.cds.state.FilterResult;
import no.dalraro.ecp.cds.state.MessagePathFilter;
import no.dalraro.ecp.cds.state.State;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.EcpHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListComponents {

    public static class Print {

        /**
         * Prints nothing unless echo is true. Each column is as wide as the longer of its header
         * and its longest value: with codes of at most 16 characters, the code column is 16 wide
         * rather than the 8 of "Code (1)". The numbers in the headers are the same keys
         * sortComponents accepts, negated for descending order.
         */
        public static void printToConsole(List<Component> sortedCList, boolean echo) {
            if (echo) {
                String codeHd = "Code (1)";
                String typeHd = "Type (2)";
                String versionHd = "Version (3)";
                String validToHd = "ValidTo (4)";
                String syncTmsHd = "SyncStatus (5)";
                String mpCntHd = "#MPs (6)";
                String orgHd = "Organization (7)";
                String emailHd = "Email (8)";
                int codeWidth = Math.max(sortedCList.stream().mapToInt(c -> c.getCode().length()).max().orElse(0), codeHd.length());
                int typeWidth = Math.max(sortedCList.stream().mapToInt(c -> c.getType().length()).max().orElse(0), typeHd.length());
                // A null version or validTo becomes the four-character text "null" when
                // concatenated, which is also what %s prints for null, so the width still fits.
                int versionWidth = Math.max(sortedCList.stream().mapToInt(c -> (c.getVersion() + "").length()).max().orElse(0), versionHd.length());
                int validToWidth = Math.max(sortedCList.stream().mapToInt(c -> (c.getValidTo() + "").length()).max().orElse(0), validToHd.length());
                // The sync column is fixed at 24 characters and is not measured from the data, so
                // longer sync values push the rest of that row to the right.
                int syncWidth = 24;
                int mpCntWidth = mpCntHd.length();
                int orgWidth = Math.max(sortedCList.stream().mapToInt(c -> c.getOrg().length()).max().orElse(0), orgHd.length());
                int emailWidth = Math.max(sortedCList.stream().mapToInt(c -> c.getEmail().length()).max().orElse(0), emailHd.length());
                // The extra 4 is the row-number column and the 24 covers the eight " | "
                // separators of three characters each between the nine columns, so the dash line
                // spans the header row.
                int totalWidth = codeWidth + typeWidth + versionWidth + validToWidth + syncWidth + mpCntWidth + orgWidth + emailWidth + 4 + 24;
                // Version, validTo and sync are right-aligned because their specifiers lack the
                // minus flag. The header line also carries the current local time.
                System.out.println(String.format("%-4s | %-" + codeWidth + "s | %-" + typeWidth + "s | %" + versionWidth + "s | %" + validToWidth + "s | %-" + syncWidth + "s | %-" + mpCntWidth + "s | %-" + orgWidth + "s | %-" + emailWidth + "s", "#", codeHd, typeHd, versionHd, validToHd, syncTmsHd, mpCntHd, orgHd, emailHd) + " (" + LocalDateTime.now().format(Const.localTmsSec) + ")");
                System.out.println("-".repeat(totalWidth));
                int i = 1;
                for (Component c : sortedCList) {
                    // Rows are numbered from 1 in list order, so the numbers show the position
                    // after sorting and limiting.
                    String sb = String.format("%-4d |", i) +
                            String.format(" %-" + codeWidth + "s |", c.getCode()) +
                            String.format(" %-" + typeWidth + "s |", c.getType()) +
                            String.format(" %" + versionWidth + "s |", c.getVersion()) +
                            String.format(" %" + validToWidth + "s |", c.getValidTo()) +
                            String.format(" %" + syncWidth + "s |", c.getSync()) +
                            String.format(" %-" + mpCntWidth + "s |", c.getMpCount()) +
                            String.format(" %-" + orgWidth + "s |", c.getOrg()) +
                            String.format(" %-" + emailWidth + "s", c.getEmail());
                    System.out.println(sb);
                    i++;
                }
            }
        }
    }

    public static class Retrieve {

        /**
         * The steps run in a fixed order: fetch, message paths, search text, version, validTo,
         * scope, message-path count, endpoint list, certificate list, sort, limit. The limit is
         * applied last, so it keeps the first N components of the sorted, filtered result rather
         * than of the raw fetch.
         */
        public static List<Component> retrieveAndFilter(Config config, ComponentFilter componentFilter, MessagePathFilter messagePathFilter, State state) throws NoSuchAlgorithmException, IOException, KeyManagementException {
            String cdCode = state.getDashboard().getCdCode();
            // With no "suggest" setting, or with "tls", the scheme is https. Any other value
            // selects plain http.
            String protocol = config.get("suggest") == null ? "https" : config.get("suggest").equals("tls") ? "https" : "http";
            List<Component> cList = retrieve(protocol, config.get("host"), config.get("port"), config.get("user"), config.get("password"), cdCode);
            List<Component> cListWMPath = ListMessagePaths.Retrieve.retrieveAndFilter(cList, config, messagePathFilter);
            List<Component> filteredBySearchString = filterBySearchString(cListWMPath, componentFilter.getCsch().arg());
            List<Component> filteredByVersion = filterByVersion(filteredBySearchString, componentFilter.getCver());
            List<Component> filteredByValidTo = filterByValidTo(filteredByVersion, componentFilter.getCval().arg(), componentFilter.getCval().op());
            List<Component> filteredByScope = filterByScope(filteredByValidTo, componentFilter.getCscp().arg(), cdCode);
            List<Component> filteredByMpCount = filterByMpCount(filteredByScope, componentFilter.getCmpc().number(), componentFilter.getCmpc().op());
            List<Component> filteredForEndpoints = filterByEndpoints(filteredByMpCount, componentFilter.getEndpoints());
            List<Component> filteredForCertEndpoints = filterByCertEndpoints(filteredForEndpoints, componentFilter.getCacl().arg(), state.getCertList());
            List<Component> sortedCList = sortComponents(filteredForCertEndpoints, componentFilter.getCsrt().number());
            // A limit of 0 or less means no limit. Otherwise the list is cut to at most that many
            // entries: a limit of 5 on 3 components keeps all 3. subList returns a view backed by
            // the sorted list.
            List<Component> limitedCList = componentFilter.getClim().number() > 0 ? sortedCList.subList(0, Math.min(componentFilter.getClim().number(), sortedCList.size())) : sortedCList;
            return limitedCList;
        }


        /**
         * Requests up to 1000 ACTIVE components in one call. It returns null instead of a list
         * when the trimmed body is not enclosed in braces. getString and getJSONObject throw on
         * missing keys, so every component must carry code, company, type and componentDirectory.
         */
        private static List<Component> retrieve(String prot, String host, String port, String user, String pw, String cdCode) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            URL url = new URL(prot, host, Integer.parseInt(port), "/ECP_MODULE/components?count=1000&status=ACTIVE");
            String response = EcpHTTP.getECPHTTResponse("GET", url, user, pw, null);
            if (response.trim().startsWith("{") && response.trim().endsWith("}")) {
                JSONObject jsonObject = new JSONObject(response);
                List<Component> components = new ArrayList<>();
                JSONArray dataArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject componentObject = dataArray.getJSONObject(i);
                    String code = componentObject.getString("code");
                    JSONObject companyObject = componentObject.getJSONObject("company");
                    String email = companyObject.getString("contactEmail");
                    String name = companyObject.getString("contactPerson");
                    String phone = companyObject.getString("contactPhone");
                    String org = companyObject.getString("organization");
                    String created = componentObject.isNull("created") ? null : componentObject.getString("created");
                    String version = componentObject.isNull("implementationVersion") ? null : componentObject.getString("implementationVersion");
                    String lastModification = componentObject.isNull("lastModification") ? null : componentObject.getString("lastModification");
                    String type = componentObject.getString("type");
                    // COMPONENT_DIRECTORY is shortened to DIRECTORY before the Component is built,
                    // so type filters, sorts and the printed table all see the short form.
                    if (type.equals("COMPONENT_DIRECTORY")) {
                        type = "DIRECTORY";
                    }
                    String validTo = componentObject.isNull("validTo") ? null : componentObject.getString("validTo");
                    String cdCodeComponent = componentObject.getString("componentDirectory");
                    Component component = new Component(code, email, name, phone, org, created, version, lastModification, type, validTo, cdCodeComponent);
                    components.add(component);
                    // Statistics are fetched only for ENDPOINT components that belong to the
                    // dashboard's own component directory and have a validTo. That costs one extra
                    // HTTP request per such endpoint, and every other component keeps whatever
                    // sync values Component starts with.
                    if (component.getType().equals("ENDPOINT")) {
                        if (cdCode.equals(cdCodeComponent) && validTo != null) {
                            retrieveStatsPrComp(prot, host, port, user, pw, code, component);
                        }
                    }
                }
                return components;
            }
            return null;
        }

        /**
         * Fills in the sync time, sync status and per-remote connection flags for one component
         * from its statistics endpoint. A body that does not start with "{" returns early and
         * leaves the component untouched.
         */
        private static void retrieveStatsPrComp(String prot, String host, String port, String user, String pw, String code, Component component) throws NoSuchAlgorithmException, KeyManagementException, IOException {
            URL url2 = new URL(prot, host, Integer.parseInt(port), "/ECP_MODULE/components/" + code + "/statistics");
            String response = EcpHTTP.getECPHTTResponse("GET", url2, user, pw, null);
            if (!response.startsWith("{")) {
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            // JSONObject.get throws when the key is absent. A JSON null arrives as
            // JSONObject.NULL, which is not a String, so it takes the else branch and clears the
            // timestamp.
            Object timestamp = jsonObject.get("lastSynchronizedTime");
            if (timestamp != null && timestamp instanceof String) {
                // The value is parsed as an ISO local date-time without offset and reformatted
                // with the shared seconds-precision pattern.
                component.setSyncTimestamp(LocalDateTime.parse(timestamp.toString()).format(Const.localTmsSec));
            } else {
                component.setSyncTimestamp(null);
            }
            String syncStatus = jsonObject.getString("syncStatus");
            if (syncStatus.equals("SUCCESS")) {
                component.setSyncStatus("OK");
            } else {
                // Any status other than SUCCESS is cut to its first two characters, so "FAILED"
                // shows as "FA". A status shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException.
                component.setSyncStatus(syncStatus.substring(0, 2));
            }
            JSONArray remoteComponentStatistics = jsonObject.getJSONArray("remoteComponentStatistics");
            for (int i = 0; i < remoteComponentStatistics.length(); i++) {

                JSONObject remoteComponent = remoteComponentStatistics.getJSONObject(i);

                String brokerCode = remoteComponent.getString("componentCode");
                boolean connected = remoteComponent.getBoolean("connected");
                // The map is keyed by remote component code, so a code that appears twice keeps
                // the flag from its last entry.
                component.getConnectedMap().put(brokerCode, connected);
            }
        }

        /**
         * A null or blank search returns the list unchanged. A leading "!" inverts the match, so
         * "!abc" keeps components whose text does not contain "abc". The rest is compiled as a
         * regular expression, lowercased, and searched anywhere in the lowercased toString of each
         * component, so matching ignores case.
         */
        private static List<Component> filterBySearchString(List<Component> CList, String matchStr) {
            if (matchStr != null && !matchStr.trim().isEmpty()) {
                List<Component> filteredCList = new ArrayList<>();
                boolean positive = true;
                if (matchStr.startsWith("!")) {
                    positive = false;
                    matchStr = matchStr.substring(1);
                }
                Pattern pattern = Pattern.compile(matchStr.toLowerCase());
                for (Component c : CList) {
                    Matcher matcher = pattern.matcher(c.toString().toLowerCase());
                    if (matcher.find()) {
                        if (positive) {
                            filteredCList.add(c);
                        }
                    } else {
                        if (!positive) {
                            filteredCList.add(c);
                        }
                    }
                }
                return filteredCList;
            }
            return CList;
        }

        /**
         * Keeps the components whose relation to the given version (">", "<" or "=") equals the
         * requested operator. For example, with arg "10.2" and op ">", version "10.3.0" compares
         * 10 with 10, then 3 with 2, yields ">" and is kept.
         */
        private static List<Component> filterByVersion(List<Component> CList, FilterResult filter) {

            if (filter.arg() != null && !filter.arg().trim().isEmpty()) {
                List<Component> filteredCList = new ArrayList<>();
                for (Component c : CList) {
                    String operator = operator(c.getVersion(), filter.arg());
                    if (operator.equals(filter.op())) {
                        filteredCList.add(c);
                    }
                }
                return filteredCList;
            }
            return CList;
        }

        /**
         * Turns a comparison into the operator text the filter matches against. A component with
         * no version counts as lower than any given version. In filterByVersion the argument is
         * never null, because blank arguments return earlier.
         */
        private static String operator(String cVersion, String version) {
            if (cVersion == null && version == null) {
                return "=";
            }
            if (cVersion == null) {
                return "<";
            }
            if (version == null) {
                return ">";
            }
            // VersionComparator throws NumberFormatException on any segment that is not a plain
            // integer, so one such version aborts the whole filter.
            int result = new VersionComparator().compare(cVersion, version);
            return result > 0 ? ">" : result < 0 ? "<" : "=";
        }

        /**
         * A literal "null" argument targets components without a validTo. Any other argument is
         * compared to each validTo as plain strings, so the order is only meaningful when both use
         * the same fixed-width format. A string that is a prefix of another sorts before it.
         */
        public static List<Component> filterByValidTo(List<Component> CList, String validTo, String validToOperator) {
            if (validTo != null && !validTo.trim().isEmpty()) {
                List<Component> filteredCList = new ArrayList<>();
                for (Component c : CList) {
                    String cValidTo = c.getValidTo();
                    if (cValidTo == null) {
                        // A component without a validTo is kept for "= null", and for "<" against
                        // any real argument. It is dropped in every other case.
                        if (validTo.equals("null") && validToOperator.equals("=")) {
                            filteredCList.add(c);
                        } else {
                            if (!validTo.equals("null") && validToOperator.equals("<")) {
                                // A missing validTo counts as before any given date
                                filteredCList.add(c);
                            }
                        }
                    } else {
                        // Against "null", only ">" keeps a dated component. The continue skips the
                        // string comparison, which would otherwise compare the date with the word
                        // "null".
                        if (validTo.equals("null")) {
                            if (validToOperator.equals(">")) {
                                // Any validTo counts as after a missing one
                                filteredCList.add(c);
                            }
                            continue;
                        }
                        int compareResult = cValidTo.compareTo(validTo);
                        if (validToOperator.equals("=") && compareResult == 0) {
                            filteredCList.add(c);
                        } else if (validToOperator.equals(">") && compareResult > 0) {
                            filteredCList.add(c);
                        } else if (validToOperator.equals("<") && compareResult < 0) {
                            filteredCList.add(c);
                        }
                    }

                }
                return filteredCList;
            }
            return CList;
        }

        /**
         * A null, blank or "all" scope disables the filter. "loc" keeps components in the
         * dashboard's component directory and "rem" keeps those in other directories. Any other
         * value matches nothing and yields an empty list.
         */
        private static List<Component> filterByScope(List<Component> CList, String scope, String cdCode) {
            if (scope == null || scope.trim().isEmpty() || scope.equals("all")) {
                return CList;
            }
            // loc, rem
            List<Component> filteredCList = new ArrayList<>();
            for (Component c : CList) {
                if (c.getCdCode().equals(cdCode) && scope.equals("loc")) {
                    filteredCList.add(c);
                } else {
                    if (!c.getCdCode().equals(cdCode) && scope.equals("rem")) {
                        filteredCList.add(c);
                    }
                }
            }
            return filteredCList;
        }

        /**
         * A count of -1 disables the filter. An operator other than "=", ">" or "<" adds nothing,
         * so the result is empty.
         */
        private static List<Component> filterByMpCount(List<Component> CList, int mpCount, String operator) {
            if (mpCount == -1) {
                return CList;
            }
            List<Component> filteredCList = new ArrayList<>();
            for (Component c : CList) {
                int compareResult = c.getMpCount() - mpCount;
                if (operator.equals("=") && compareResult == 0) {
                    filteredCList.add(c);
                } else if (operator.equals(">") && compareResult > 0) {
                    filteredCList.add(c);
                } else if (operator.equals("<") && compareResult < 0) {
                    filteredCList.add(c);
                }
            }
            return filteredCList;
        }

        /**
         * Keeps only components whose code appears in the list, by exact, case-sensitive equality.
         * A null or empty list disables the filter.
         */
        private static List<Component> filterByEndpoints(List<Component> CList, List<String> endpoints) {
            List<Component> filteredCList = new ArrayList<>();
            if (endpoints == null || endpoints.isEmpty()) {
                return CList;
            }
            for (Component c : CList) {
                if (endpoints.contains(c.getCode())) {
                    filteredCList.add(c);
                }
            }
            return filteredCList;
        }

        /**
         * The filter is active only when the argument is "on" in any letter case. When it is on
         * and the certificate list is empty, the result is empty rather than unfiltered.
         */
        private static List<Component> filterByCertEndpoints(List<Component> CList, String arg, List<CertInfo> certList) {
            if (arg == null || !arg.equalsIgnoreCase("on")) {
                return CList;
            }
            List<Component> filteredCList = new ArrayList<>();
            if (certList.isEmpty()) {
                return filteredCList;
            }
            List<String> componentCode = certList.stream().map(CertInfo::getCode).toList();
            for (Component c : CList) {
                if (componentCode.contains(c.getCode())) {
                    filteredCList.add(c);
                }
            }
            return filteredCList;
        }

        /**
         * A positive key sorts ascending by the matching printed column and a negative key sorts
         * descending. 0 and values outside -8 to 8 leave the order as received. The sort works in
         * place on the list passed in and returns that same list.
         */
        private static List<Component> sortComponents(List<Component> cList, int sort) {
            if (sort > 0) {
                switch (sort) {
                    case 1:
                        cList.sort(Comparator.comparing(Component::getCode));
                        break;
                    case 2:
                        cList.sort(Comparator.comparing(Component::getType));
                        break;
                    case 3:
                        // Null versions come first in ascending order. The rest are ordered
                        // numerically by VersionComparator, so "1.10" follows "1.9".
                        cList.sort(Comparator.comparing(Component::getVersion, Comparator.nullsFirst(new VersionComparator())));
                        break;
                    case 4:
                        // validTo strings are ordered by plain string comparison, with components
                        // lacking a validTo placed first.
                        cList.sort(Comparator.comparing(Component::getValidTo, Comparator.nullsFirst(Comparator.naturalOrder())));
                        break;
                    case 5:
                        cList.sort(Comparator.comparing(Component::getSync));
                        break;
                    case 6:
                        cList.sort(Comparator.comparingInt(Component::getMpCount));
                        break;
                    case 7:
                        // Organization and email sort without regard to case, unlike code, type
                        // and sync, which use case-sensitive natural order.
                        cList.sort(Comparator.comparing(Component::getOrg, String.CASE_INSENSITIVE_ORDER));
                        break;
                    case 8:
                        cList.sort(Comparator.comparing(Component::getEmail, String.CASE_INSENSITIVE_ORDER));
                        break;
                    default:
                        break;
                }
            } else if (sort < 0) {
                switch (sort) {
                    case -8:
                        cList.sort(Comparator.comparing(Component::getEmail, String.CASE_INSENSITIVE_ORDER).reversed());
                        break;
                    case -7:
                        cList.sort(Comparator.comparing(Component::getOrg, String.CASE_INSENSITIVE_ORDER).reversed());
                        break;
                    case -6:
                        cList.sort(Comparator.comparingInt(Component::getMpCount).reversed());
                        break;
                    case -5:
                        cList.sort(Comparator.comparing(Component::getSync).reversed());
                        break;
                    case -4:
                        // Reversing a nulls-first comparator puts the components without a validTo
                        // at the end.
                        cList.sort(Comparator.comparing(Component::getValidTo, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
                        break;
                    case -3:
                        // Reversed as a whole, so null versions move to the end, as with validTo.
                        cList.sort(Comparator.comparing(Component::getVersion, Comparator.nullsFirst(new VersionComparator())).reversed());
                        break;
                    case -2:
                        cList.sort(Comparator.comparing(Component::getType).reversed());
                        break;
                    case -1:
                        cList.sort(Comparator.comparing(Component::getCode).reversed());
                        break;
                    default:
                        break;
                }
            }
            return cList;
        }

    }

    /**
     * Compares dotted versions segment by segment as integers, treating missing segments as 0. So
     * "1.2" equals "1.2.0", and "1.10" is greater than "1.9" although a plain string comparison
     * would say otherwise. A segment such as "0-rc1" makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static class VersionComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            // Split the strings by the dot character
            String[] cParts = o1.split("\\.");
            String[] vParts = o2.split("\\.");
            // Compare each corresponding part of the strings
            int maxLength = Math.max(cParts.length, vParts.length);
            for (int i = 0; i < maxLength; i++) {
                // If one string has fewer parts than the other, assume 0 for missing parts
                int cNum = i < cParts.length ? Integer.parseInt(cParts[i]) : 0;
                int vNum = i < vParts.length ? Integer.parseInt(vParts[i]) : 0;
                // Compare the corresponding parts
                if (cNum > vNum) {
                    return 1;
                } else if (cNum < vNum) {
                    return -1;
                }
            }
            // If all parts are equal, return 0
            return 0;
        }
    }
}
