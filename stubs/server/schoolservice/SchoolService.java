/*
 * Stand-in for the school's web service (SchoolService.asmx), which can't be had here: an HTTPS server on
 * this machine's port 443. The app's host names reach it through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file); its certificate is the key store that the build makes with keytool and that the
 * app's JVM trusts (-Djavax.net.ssl.trustStore). It keeps the employees, trips and pending alerts of
 * school-data.txt beside it and answers from them, prints each OTP it sends as its SMS, records push keys
 * and trip replies sent over SOAP (GeneralService), and serves the images in its folder.
 */
package schoolservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class SchoolService {
    private static SchoolService running;

    private final File data = new File(System.getProperty("stub.data", "stubs/server/school-data.txt"));
    private final SecureRandom random = new SecureRandom();
    private final List<String[]> employees = new ArrayList<>(); // the 20 fields of the login record
    private final Map<String, String> passwords = new HashMap<>(); // by employee code, "" for none
    private final List<String[]> trips = new ArrayList<>(); // {EmpCode, TripCode, Start, End, Date, Status, ShiftType, VehicleNo}
    private final List<String[]> alerts = new ArrayList<>(); // {EmpCode, ack id, command}
    private final Map<String, String[]> otps = new HashMap<>();
    /** The last SMS sent to each mobile number, push keys by employee code, trip replies by notification id. */
    public final Map<String, String> sms = new ConcurrentHashMap<>(), pushKeys = new ConcurrentHashMap<>(), replies = new ConcurrentHashMap<>();

    /** Starts the server once per JVM on port 443, with the data file's state. */
    public static synchronized SchoolService start() throws Exception {
        if (running == null) {
            SchoolService service = new SchoolService();
            service.reset();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);
            ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50);
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread worker = new Thread(() -> service.serve(socket));
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "school-service");
            acceptor.setDaemon(true);
            acceptor.start();
            running = service;
        }
        return running;
    }

    /** Reloads the data file: every change, OTP, key and reply is forgotten. */
    public synchronized void reset() throws IOException {
        employees.clear();
        passwords.clear();
        trips.clear();
        alerts.clear();
        otps.clear();
        sms.clear();
        pushKeys.clear();
        replies.clear();
        for (String line : Files.readAllLines(data.toPath())) {
            String[] columns = line.split("\t");
            if (columns[0].equals("employee")) {
                String[] employee = columns[2].split("\\|");
                employees.add(employee);
                passwords.put(employee[15], columns[1].equals("-") ? "" : columns[1]);
            } else if (columns[0].equals("trip")) {
                trips.add(Arrays.copyOfRange(columns, 1, 9));
            } else if (columns[0].equals("alert")) {
                alerts.add(Arrays.copyOfRange(columns, 1, 4));
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            // The request line is read raw: the app sends "|" and "$" unencoded.
            String requestLine = readLine(in);
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String[] request = requestLine.split(" ");
            String target = request[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = new HashMap<>();
            for (String pair : question < 0 ? new String[0] : target.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
            String method = path.substring(path.lastIndexOf('/') + 1);
            File image = new File(data.getParentFile(), method);
            if (request[0].equals("POST")) {
                String[] answer = soap(body);
                respond(out, answer[0], "text/xml; charset=utf-8", answer[1].getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && image.isFile()) {
                respond(out, "200 OK", "image/png", Files.readAllBytes(image.toPath()));
            } else {
                String answer = answer(method, query);
                respond(out, answer == null ? "404 Not Found" : "200 OK", "application/json; charset=utf-8",
                        (answer == null ? "Unknown method " + method : answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("School service: " + e);
        }
    }

    private synchronized String answer(String method, Map<String, String> query) {
        switch (method) {
            case "getSchoolAppLoginStatus": {
                String[] employee = find(9, query.get("MobileNo"));
                if (employee == null || !employee[16].equals(query.get("CompanyId"))) {
                    return response("Mobileno not registered for selected Code!");
                }
                return response(passwords.get(employee[15]).isEmpty() ? "false" : "true");
            }
            case "GetOtpbasedOnMobileNumber": {
                String mobile = query.get("mobilenumber");
                String[] employee = find(9, mobile);
                if (employee == null) {
                    return response("MobileNo not yet registered");
                }
                String otp = String.valueOf(100000 + random.nextInt(900000));
                otps.put(otp, employee);
                sms.put(mobile, "Your School App OTP is " + otp);
                System.out.println("SMS to " + mobile + ": " + sms.get(mobile));
                return response("OTP sent to " + mobile);
            }
            case "EMSempLoginwithOtp":
                return login(otps.remove(query.get("otp")), null, "Invalid OTP");
            case "AppLoginwithMobile":
                return login(find(9, query.get("Mobileno")), query.get("password"), "Invalid mobile number or password");
            case "EMSempLogin":
                return login(find(15, query.get("userid")), query.get("password"), "Invalid employee code or password");
            case "EMSEmpTripHistory":
                return tripList(query.get("EmpCode"));
            case "EMSEmpTripCancelNew":
                for (String[] trip : trips) {
                    if (trip[0].equals(query.get("EmpCode")) && trip[1].equals(query.get("TripCode"))) {
                        if (!trip[5].equals("NotStarted")) {
                            return response("Trip " + trip[1] + " can't be cancelled: it is " + trip[5]);
                        }
                        trip[5] = "Cancelled";
                        return tripList(trip[0]);
                    }
                }
                return response("Trip " + query.get("TripCode") + " not found");
            case "EMSempalerts": {
                String[] command = query.get("EMSempalertsCmd").split("\\|");
                for (String[] alert : alerts) {
                    if (alert[0].equals(command[1])) {
                        return response(alert[2] + "~" + alert[1]);
                    }
                }
                return "NoDataAvailable";
            }
            case "EMSempalertsACK": {
                String[] command = query.get("EMSempalertsACKCmd").split("\\|");
                boolean acked = alerts.removeIf(alert -> alert[0].equals(command[1]) && alert[1].equals(command[3]));
                return response(acked ? "ACK received" : "Unknown alert " + command[3]);
            }
            default:
                return null;
        }
    }

    /** GeneralService: {status, SOAP reply}. */
    private synchronized String[] soap(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        String cmd = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                .getElementsByTagNameNS("*", "cmd").item(0).getTextContent();
        String[] fields = cmd.split("\\|");
        String result;
        if (fields[0].equals("$SUNFMCGCMKEY") && find(15, fields[1]) != null) {
            pushKeys.put(fields[1], fields[3]);
            result = "Push key registered";
        } else if (fields[0].equals("$SUNFMCTRIPREPLY") && find(15, fields[1]) != null) {
            replies.put(fields[3], fields[4] + "|" + fields[5]);
            result = "Trip " + fields[3] + ": " + fields[4] + (fields[5].equals("NA") ? "" : " " + fields[5]) + " recorded";
        } else {
            return new String[] {"500 Internal Server Error", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + xml("Unknown command " + cmd) + "</faultstring></soap:Fault>")};
        }
        return new String[] {"200 OK", envelope("<GeneralServiceResponse xmlns=\"http://tempuri.org/\"><GeneralServiceResult>"
                + xml(result) + "</GeneralServiceResult></GeneralServiceResponse>")};
    }

    private String login(String[] employee, String password, String refusal) {
        if (employee == null || password != null && (password.isEmpty() || !password.equals(passwords.get(employee[15])))) {
            return response(refusal);
        }
        return response(String.join("|", employee));
    }

    /** The employee whose record field (0-19) is value. */
    private String[] find(int field, String value) {
        for (String[] employee : employees) {
            if (employee[field].equals(value)) {
                return employee;
            }
        }
        return null;
    }

    private String tripList(String empCode) {
        StringBuilder json = new StringBuilder();
        for (String[] trip : trips) {
            if (trip[0].equals(empCode)) {
                json.append(json.length() == 0 ? "" : ",").append(String.format(
                        "{\"TripCode\":\"%s\",\"StartAddress\":\"%s\",\"EndAddress\":\"%s\",\"Date\":\"%s\",\"Status\":\"%s\",\"ShiftType\":\"%s\",\"VehicleNo\":\"%s\"}",
                        (Object[]) json(Arrays.copyOfRange(trip, 1, 8))));
            }
        }
        return json.length() == 0 ? response("No trips found") : "{\"data\":[" + json + "]}";
    }

    private static String response(String text) {
        return "{\"data\":[{\"Response\":\"" + json(text)[0] + "\"}]}";
    }

    private static String[] json(String... values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = values[i].replace("\\", "\\\\").replace("\"", "\\\"");
        }
        return escaped;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
