package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import unnamed.HttpHeaders;
import unnamed.StreamUtil;

/**
 * Test stand-in for the statistics upload server: takes the POSTed zip, keeps its record lines and
 * answers {"code":1}; a body that is no zip gets {"code":0}.
 */
public class StatsCollector extends StubServer {
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public StatsCollector(int port) throws Exception {
        super(port);
    }

    public List<String> records() {
        return new ArrayList<String>(records);
    }

    @Override
    protected void serve(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        StreamUtil.readLine(in);
        byte[] body = readBody(in, new HttpHeaders(readHeaderBlock(in)));
        List<String> lines = new ArrayList<String>();
        boolean zip = false;
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(body));
        while (entries.getNextEntry() != null) {
            zip = true;
            BufferedReader reader = new BufferedReader(new InputStreamReader(entries, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        records.addAll(lines);
        answer(client.getOutputStream(), zip ? "{\"code\":1}" : "{\"code\":0}");
    }
}
