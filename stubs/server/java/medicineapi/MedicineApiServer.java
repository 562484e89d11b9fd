// Stand-in for the app's web service, which cannot be had here: a small working replacement on the
// JDK's HTTP server. It answers the seven endpoints that the app calls, by path, whatever the host
// (the JVM's http.proxyHost/http.proxyPort point the app's host names at it), computing each answer
// from the query and its data files: data/medicines.txt (one medicine a line, its twelve values
// split by '|') and data/message.txt. Every answer is plain text, one item a line.
package medicineapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public class MedicineApiServer
{
	private final Path data;
	private final HttpServer server;

	// Starts the server on a free port of 127.0.0.1, answering from the files in the folder data.
	public MedicineApiServer(Path data) throws IOException
	{
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {return server.getAddress().getPort();}

	public void stop() {server.stop(0);}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		List<String> lines = answer(path.substring(path.lastIndexOf('/') + 1), name(exchange.getRequestURI().getRawQuery()));
		byte[] body = lines == null ? new byte[0] : String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(lines == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {out.write(body);}
	}

	// The URL-decoded value of the query's name parameter, or "" when there is none.
	private static String name(String rawQuery)
	{
		if (rawQuery != null)
			for (String parameter : rawQuery.split("&"))
				if (parameter.startsWith("name="))
					return URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
		return "";
	}

	// The answer's lines, or null for an endpoint that the service does not have.
	private List<String> answer(String endpoint, String name) throws IOException
	{
		if (endpoint.equals("message.php"))
			return Files.readAllLines(data.resolve("message.txt"));
		List<String[]> medicines = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve("medicines.txt")))
			if (!line.isEmpty() && !line.startsWith("#"))
				medicines.add(line.split("\\|"));
		Optional<String[]> named = medicines.stream().filter(medicine -> medicine[0].equalsIgnoreCase(name)).findFirst();
		String query = name.toLowerCase(Locale.ROOT);
		Predicate<String[]> match;
		switch (endpoint)
		{
			case "get_med_data.php":
				return named.map(Arrays::asList).orElse(new ArrayList<>());
			case "get_med_list.php":
				match = medicine -> medicine[0].toLowerCase(Locale.ROOT).startsWith(query);
				break;
			case "get_drug_list.php":
				match = medicine -> drugs(medicine).stream().anyMatch(drug -> drug.startsWith(query));
				break;
			case "get_by_symptom_list.php":
				match = medicine -> medicine[4].toLowerCase(Locale.ROOT).contains(query);
				break;
			case "get_multi_drug_list.php":
				Set<String> wanted = new HashSet<>(Arrays.asList(query.split("@")));
				wanted.remove("");
				match = medicine -> drugs(medicine).containsAll(wanted);
				break;
			case "get_substitute_list.php":
				Set<String> same = named.map(MedicineApiServer::drugs).orElse(Set.of());
				match = medicine -> !medicine[0].equalsIgnoreCase(name) && drugs(medicine).equals(same);
				break;
			default:
				return null;
		}
		List<String> names = new ArrayList<>();
		for (String[] medicine : medicines)
			if (match.test(medicine))
				names.add(medicine[0]);
		return names;
	}

	// A medicine's drugs, from its last value: one-word names split by spaces, in lower case.
	private static Set<String> drugs(String[] medicine)
	{
		return new HashSet<>(Arrays.asList(medicine[11].toLowerCase(Locale.ROOT).split(" ")));
	}
}
