/*
 * Holds the query/retrieve servers as a singleton keyed by server name, filled from Servers.json
 * when the instance is created. If the file is missing, init builds one default entry from the
 * PACS settings in Config. add rejects a server equal to one already stored, and getAll returns
 * entries sorted by order. saveJson writes the current map back to the same path.
 */
package elbelor.mod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRServers extends MyModelMap<QRServerModel>  {
	protected static Logger log = LoggerFactory.getLogger(QRServers.class);

	/**
	 * Created eagerly, so loadJson runs once, when the class is first used.
	 */
	private static final QRServers instance = new QRServers();

	// private constructor to prevent client from instantiating
	private QRServers() {
		super();
		this.loadJson();
	}

	public static QRServers getInstance() {
	    return instance;
	}


	@Override
	public void add(QRServerModel svr) {
		if( IsDuplicated(svr) ) {
			log.warn("ServerModel is already exist. add failed. {}", svr);
			return;
		}
		ts.put(svr.getServerName(), svr);
	}

	public QRServerModel add(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol) {
		// A new server goes after the existing ones by count: with 3 entries its order is 30, and
		// it starts unused.
		QRServerModel qr =  new QRServerModel(qrn, aet, ip, port, protocol, false, ts.size()*10);
		if( IsDuplicated(qr) ) {
			log.warn("ServerModel is already exist. add failed. {}", qr);
			return null;
		}

		ts.put(qr.getServerName(), qr);
		return qr;
	}

	@Override
	public synchronized List<QRServerModel> getAll() {
		ArrayList<QRServerModel> result = new ArrayList<>(ts.values());
		// Sorted ascending, so -1 entries from files without ORDER come first.
		result.sort(Comparator.comparingInt(QRServerModel::getOrder));
		return result;
	}

	@Override
	public void setAll(List<QRServerModel> ms) {
		// Replaces everything; when two elements share a name, the later one wins.
		ts.clear();
		for(QRServerModel m : ms) {
			ts.put(m.getServerName(), m);
		}
	}

	protected String getDefaultConfigPath() {
		// Resolved from the working directory at each call, so saving and loading depend on where
		// the process was started.
		Path currentPath = Paths.get(System.getProperty("user.dir"));

		Path parentPath = currentPath.getParent();
		// Path.endsWith compares whole path elements, so the parent must be named exactly
		// "plugin"; a working directory of /app/plugin/x uses /app.
		if (parentPath != null && parentPath.endsWith("plugin") ) {
			if(parentPath.getParent() != null) {
				currentPath = parentPath.getParent();
			}
		}
		// Tests the original parent again, so this layout, which uses its "mview" subfolder, takes
		// priority over the plugin rule.
		if (parentPath != null && parentPath.endsWith("mViewSystems")) {
			currentPath = Paths.get(parentPath.toString(), "mview");
		}

		return currentPath.toAbsolutePath().resolve("Servers.json").toString();
	}

	@SuppressWarnings("unchecked")
	public void saveJson() {
		String fpath = getDefaultConfigPath();

		JSONObject doc = new JSONObject();
		JSONArray arr = new JSONArray();

		List<QRServerModel> lst = new ArrayList<QRServerModel>(ts.values());
		for(QRServerModel db: lst) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("QRN", db.getServerName());
			jsonObj.put("AET", db.getAeTitle());
			jsonObj.put("IP", db.getIp());
			jsonObj.put("PORT", db.getPort());
			jsonObj.put("PROTOCOL", db.getProtocol().toString());
			// ISUSED is stored as the text "true" or "false" and read back with parseBoolean,
			// while PORT and ORDER stay numeric.
			jsonObj.put("ISUSED", String.valueOf(db.getIsUsed()));
			jsonObj.put("ORDER", db.getOrder());
			arr.add(jsonObj);
		}

		doc.put("SERVERS", arr);	

		// Entries are written in map order, not sorted, and a write failure is only logged.
		try (FileWriter file = new FileWriter(fpath)) {
			file.write(doc.toJSONString());
			file.flush();
		} catch (IOException e) {
			log.error("QRServers saveJson failed", e);
		}
	}

	public void loadJson() {
		String fpath = getDefaultConfigPath();
		File f = new File(fpath);
		if(f.exists() == false) {
			init();
			return;
		}

		try (FileReader fileReader = new FileReader(fpath)) {
			JSONParser pars = new JSONParser();
			JSONObject doc = (JSONObject) pars.parse(fileReader);

			if( doc != null) {
				// The map is cleared only after a successful parse, so an unreadable file leaves
				// the earlier entries; a failure inside the loop can leave a partial list.
				ts.clear();

				JSONArray arr= (JSONArray)doc.get("SERVERS");
				for(Object o : arr) {
					JSONObject obj = (JSONObject)o;

					String scp = (String)obj.get("QRN");
					String aet = (String)obj.get("AET");
					String ip = (String)obj.get("IP");
					// json-simple parses integers as Long, hence the cast; a missing PORT gives 0,
					// which isValid rejects.
					int port = obj.get("PORT") == null ? 0 : ((Long)obj.get("PORT")).intValue();
					int order = obj.get("ORDER") == null ? -1 : ((Long)obj.get("ORDER")).intValue();
					boolean isUsed = (obj.get("ISUSED") != null && Boolean.parseBoolean((String)obj.get("ISUSED")));

					Enums.QRProtocol protocol = Enums.QRProtocol.Move;
					try {
						// If the protocol is missing or getType throws on it, the entry keeps
						// Move.
						protocol = Enums.QRProtocol.getType((String)obj.get("PROTOCOL"));
					}catch(Exception e) {
						log.warn("QRServers loadJson - QRProtocol paring failed", e);
					}

					ts.put(scp, new QRServerModel(scp, aet, ip, port, protocol, isUsed, order));
				}
			}
		} catch (Exception e) {
			log.error("QRServers loadJson failed", e);
		}
	}

	public void init() {
		ts.clear();
		String pacsUrl = Config.getInstance().getString("common/server/PACS/connect", "http://192.168.10.227:13486");
		String aetitle = Config.getInstance().getString("common/server/PACS/aetitle", "MVIEW");
		String host = "192.168.10.227";
		int port = 13486;
		try {
			URI uri = URI.create(pacsUrl);
			if (uri.getHost() != null) host = uri.getHost();
			// URI.getPort returns -1 when the URL gives no port, so this falls back to the
			// built-in default port.
			port = uri.getPort() > 0 ? uri.getPort() : 13486;
		} catch (Exception e) {
			log.warn("[Config] PACS URL 파싱 실패, 기본값 사용: {}", pacsUrl);
		}
		// The default entry uses the Get protocol, order 0, and starts unused.
		ts.put("MPACS_Server", new QRServerModel("MPACS_Server", aetitle, host, port, Enums.QRProtocol.Get, false, 0));
	}

	protected boolean IsDuplicated(QRServerModel qvr) {
		// Treating null as a duplicate makes add reject it with a warning.
		if(qvr == null) return true;

		List<QRServerModel> lst = new ArrayList<QRServerModel>(ts.values());
		for(QRServerModel db: lst) {
			// Uses QRServerModel.equals, so a match needs name, AE title, IP and port to agree;
			// protocol and order are ignored.
			if( db.equals(qvr) ) {
				return true;
			}
		}
		return false;
	}
}
