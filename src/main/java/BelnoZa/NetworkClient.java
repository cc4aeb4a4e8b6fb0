/*
 * Keeps a small integer table and a text string in a one-record store, and exchanges them with
 * three HTTP endpoints on behalf of the racing canvas. loadRecord and saveRecord move values and
 * caData to and from the store. fetchCaData downloads caData, puts its length in the last slot of
 * values and saves. uploadResult and fetchScore send caData in a header when a positive length is
 * stored, decode the UTF-8 reply into uploadText or scoreText, and set a done flag. Progress is
 * kept in status, and most status changes are followed by a canvas repaint.
 */
package BelnoZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class NetworkClient {

	int fieldCount = 13;
	/**
	 * Holds fieldCount + 2 = 15 ints: the first 13 are the ones sumValues adds, and the last,
	 * index 14, stores the character count of caData.
	 */
	int[] values = new int[fieldCount + 2];
	StringBuffer caData = new StringBuffer();
	StringBuffer scoreText = new StringBuffer();
	StringBuffer uploadText = new StringBuffer();
	
	boolean fetched = false;
	boolean busy = false;

	String[] statusMessages = { "正在连接", "正在处理数据", "处理完成", "网络故障" };
	int status = 0;

	boolean scoreReady = false;
	boolean uploadDone = false;
	boolean canUpload = false;

	RacingCanvas canvas = null;

	public NetworkClient(RacingCanvas c) {
		for (int i = 0; i < fieldCount + 2; i++)
			values[i] = 0;
		canvas = c;
	}

	/**
	 * A record is 15 big-endian ints followed by as many single bytes as values[14] says, each
	 * widened to a char. Any failure, such as a record too short for 15 ints, is swallowed and
	 * leaves whatever was read up to that point.
	 */
	void loadRecord() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("saver",
					true /* create if necessary */);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					true);
			// Each record read overwrites values and caData, which is cleared first. The walk goes
			// forward, as saveRecord's does: the host's enumeration has no previous element at its
			// start.
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] rec = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(rec);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < values.length; i++) {
					values[i] = dis.readInt();
				}
				caData.delete(0, caData.length());
				// A zero or negative stored length leaves caData empty after the clear above.
				if (values[fieldCount + 1] > 0)
					for (int i = 0; i < values[fieldCount + 1]; i++) {
						char c = (char) dis.read();
						caData.append(c);
					}
			}
			re.destroy();
			recordStore.closeRecordStore();
		} catch (Exception exception) {}
		System.gc();
	}

	/**
	 * Writes the same layout that loadRecord reads. writeByte keeps only the low 8 bits of each
	 * char, so a char above 0xFF does not read back unchanged. values[14] must not exceed
	 * caData.length(), or charAt throws and nothing is stored.
	 */
	void saveRecord() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < values.length; i++)
				dos.writeInt(values[i]);
			if (values[fieldCount + 1] > 0)
				for (int i = 0; i < values[fieldCount + 1]; i++)
					dos.writeByte(caData.charAt(i));
			byte[] b = baos.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore("saver",
					true /* create if necessary */);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					true);
			re.reset();
			// Overwrites the first enumerated record when one exists and adds one only to an empty
			// store, so repeated saves keep a single record.
			if (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				recordStore.setRecord(recordId, b, 0, b.length);
			} else {
				recordStore.addRecord(b, 0, b.length);
			}
			re.destroy();
			recordStore.closeRecordStore();
		} catch (Exception exception) {}
		System.gc();
	}

	/**
	 * Sends the platform name as a request header and appends each response byte to caData as one
	 * char, then stores the new length and saves. status starts at 0 and becomes 1 on HTTP 200, or
	 * 3 on any other code or on an exception.
	 */
	public void fetchCaData() {
		status = 0;
		String url = "http://wap.portal.example/game/ca.php";
		HttpConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("MOT", System
					.getProperty("microedition.platform"));
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				status = 1;
				inputStream = connection.openInputStream();
				int contentLength = (int) connection.getLength();
				// The body is read only when the server states a positive length; with an unknown
				// length (-1), caData gains nothing.
				if (contentLength > 0) {
					int ch;
					while ((ch = inputStream.read()) != -1) {
						caData.append((char) ch);
					}
					System.out.println(caData.toString());
				}
			} else
				status = 3;
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
			// Reached after any response code, so a non-200 reply still records the current
			// length, saves and sets canUpload; only an exception skips these steps.
			values[fieldCount + 1] = caData.toString().length();
			saveRecord();
			canUpload = true;
		} catch (Exception e) {
			status = 3;
			((Canvas) canvas).repaint();
		}
	}

	/**
	 * Adds values[0] through values[12]; the two extra slots are left out, so a stored caData
	 * length never counts toward the sum.
	 */
	public int sumValues() {
		int sum = 0;
		for (int i = 0; i < fieldCount; i++)
			sum += values[i];
		return sum;
	}

		
	/**
	 * Calls fetchCaData first when no caData length is stored. If canUpload is still false after
	 * that, it returns without making any request.
	 */
	public int uploadResult(String dataToUpload) {
		status = 0;
		if (uploadText.length() > 0) {
			uploadText.delete(0, uploadText.length());
		}
		if(values[fieldCount + 1] <= 0){
			fetchCaData();
		}
		String url = "http://wap.portal.example/game/upload.php";
		HttpConnection connection = null;
		InputStream inputStream = null;
		int error = 0;
		if (!canUpload)
			return error;				
		try{					
			connection = (HttpConnection) Connector.open(url);	
			status = 1;
			connection.setRequestMethod(HttpConnection.GET);
			// Both strings travel as request headers on a GET, not in a request body.
			connection.setRequestProperty("UP_STR", dataToUpload);
			if(values[fieldCount + 1] > 0){
				connection.setRequestProperty("CA_STR", caData.toString());
			}
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				status = 1;
				((Canvas) canvas).repaint();
				inputStream = connection.openInputStream();
				StringBuffer sb = new StringBuffer();
				int contentLength = (int) connection.getLength();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					// Bytes below 0x80 pass through as chars, C0-DF lead a two-byte sequence and any
					// other byte is taken as the lead of a three-byte sequence, e.g. E4 B8 AD gives
					// (4<<12)|(0x38<<6)|0x2D = 0x4E2D.
					if (ch < 0x0080) {
						sb.append((char) ch);
					}else if (ch < 0x00E0) {
						// decode a two-byte UTF-8 sequence
						sb.append((char) (((ch & 0x1F) << 6) | (inputStream.read() & 0x3F)));
					}else{
						// decode a three-byte UTF-8 sequence
						ch = ((ch & 0xF) << 12) | (inputStream.read() & 0x3F) << 6 | (inputStream.read() & 0x3F) << 0;
						sb.append((char) ch);
					}
				}
				// uploadText was cleared on entry, so it holds only this reply.
				uploadText.append(sb.toString());
				status = 2;
				uploadDone = true;
				((Canvas) canvas).repaint();
			} else {
				status = 3;
				((Canvas) canvas).repaint();
			}
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			status = 3;
			((Canvas) canvas).repaint();
		}
		return error;
	}

	/**
	 * Sends caData as a header when a length is stored and decodes the reply with the same byte
	 * rules as uploadResult. Unlike uploadResult, it neither fetches caData first nor checks
	 * canUpload.
	 */
	public int fetchScore() {
		if (scoreText.length() > 0) {
			scoreText.delete(0, scoreText.length());
		}
		status = 0;
		((Canvas) canvas).repaint();
		int error = 0;
		String url = "http://wap.portal.example/game/score.php";
		HttpConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection
					.setRequestMethod(HttpConnection.GET);
			if(values[fieldCount + 1] >0){
				connection.setRequestProperty("CA_STR", caData.toString());
			}
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				status = 1;
				((Canvas) canvas).repaint();
				inputStream = connection.openInputStream();
				StringBuffer sb = new StringBuffer();
				int contentLength = (int) connection.getLength();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					if (ch < 0x0080) {
						sb.append((char) ch);
					}else if (ch < 0x00E0) {
						// decode a two-byte UTF-8 sequence
						sb.append((char) (((ch & 0x1F) << 6) | (inputStream.read() & 0x3F)));
					}else{
						// decode a three-byte UTF-8 sequence
						ch = ((ch & 0xF) << 12) | (inputStream.read() & 0x3F) << 6 | (inputStream.read() & 0x3F) << 0;
						sb.append((char) ch);
					}
				}
				scoreText.append(sb.toString());
				status = 2;
				scoreReady = true;
				((Canvas) canvas).repaint();
			} else {
				status = 3;
				((Canvas) canvas).repaint();
			}

			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			status = 3;
			((Canvas) canvas).repaint();
		}
		return error;
	}
}
