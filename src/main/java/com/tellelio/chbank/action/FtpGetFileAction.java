package com.tellelio.chbank.action;

import com.tellelio.chbank.util.FtpUtils;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.log.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 *FTP下载文件
 */

public class FtpGetFileAction extends AbstractJDBCAction {

	Process process = null;

	private String ftpurl;

	private String ftpport;

	private String fusername;

	private String fpassword;

	private String remotePath;

	private String localPath;

	private String encoding = "GBK";

	/**
	 * A regex for a literal pipe, because split takes a pattern and a bare "|" would split between
	 * every character.
	 */
	private final String FIELDSEPERATOR = "\\|";

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {

		DataMap dataMap = context.getDataMap();

		String dataSource = confMap.getElementValue("dataSource");

		String flag="0";

		String outputField = confMap.getElementValue("outputField");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// 待下载文件名称
		String fileName =  "ckcpdhb."+ sdf.format(new Date())+".unl" +".00.Z";

		// The port text must parse as an integer, otherwise valueOf throws NumberFormatException
		// before any download.
		boolean downloaded = FtpUtils.downFile(getFtpurl(), Integer.valueOf(this.getFtpport()), getFusername(), getFpassword(), getRemotePath(), fileName, this.getLocalPath());

		// The flag is "1" when the download or the storing fails, "0" when both succeed.
		if(downloaded) {

			Trace.log("FORMAT", 3, "下载成功！");

			String filePath = this.getLocalPath()+fileName;

			excuteShell(fileName);

			try {

				// Reads the uncompressed file, whose name has no ".Z". replace drops every ".Z" in
				// the path, not only the last one.
				filePath = filePath.replace(".Z", "");

				Trace.log("FORMAT", 3, "文件路径：{}", filePath);

				this.storeToDb(filePath, dataSource);

			} catch (IOException e) {
				// A failure to read the file or to store it (storeToDb hands it on) sets the flag to
				// "1".
				flag="1";
				Trace.log("FORMAT", 3, "同步数据失败！");
				e.printStackTrace();
			}finally {
				dataMap.setElementValue(outputField, flag);
			}

		}else {
			//存入上下文中
			dataMap.setElementValue(outputField, "1");
		}
		return 0;
	}

	/**
	 * The reader is closed in finally even when storing fails; a failure to store reaches the caller
	 * as an IOException.
	 */
	public void storeToDb(String srcFile, String dataSource) throws IOException {

		BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), encoding));

        try {

			doStore(bfr,dataSource);

		} catch (Exception e) {

			e.printStackTrace();
			throw new IOException(e);

		} finally {

			bfr.close();

		}

	}
	/**
	 * 插入数据到数据库
	 * @param bfr
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	private void doStore(BufferedReader bfr,String dataSource)
			throws ClassNotFoundException, SQLException, IOException {

		JdbcTemplate jdbcTemplate = this.getJdbcTemplate(dataSource);
		Connection conn= jdbcTemplate.getDataSource().getConnection();
		// The delete and the inserts commit together, so if reading or inserting fails the delete
		// is rolled back and the category 001 rows stay.
		conn.setAutoCommit(false);
		String sql="delete from ds_productinfo where PII_PRODUCTCATEGORY='001'";
		try{
			conn.createStatement().execute(sql);
		}catch(Exception e){
			Trace.log("FORMAT", 3, "删除数据出错！{}", e.getMessage());
			// Nothing was deleted; the connection is closed and the failure reaches the caller.
			conn.close();
			e.printStackTrace();
			throw e;
		}

		int count = 0;

		String insert_sql ="INSERT INTO ds_productinfo (PII_PRODUCTCODE,PII_PRODUCTNAME,PII_CUSTOMERTYPE,PII_SUBJECTCODE,PII_CURRENCY,PII_RATECODE,PII_RALOCATABLEMODE,PII_RATE,PII_INCOMELIMIT,PII_SINGLEMAXAMT,PII_STARTAMT,PII_INCREASEAMOUNT,PII_MAXAMT,PII_STARTDATE,PII_ENDDATE,PII_BOOKKEEP,PII_BEIYONG,PII_MARK,PII_PRODUCTCATEGORY) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		PreparedStatement psts = conn.prepareStatement(insert_sql);

		try{

			String line = null;
			while (null != (line = bfr.readLine())) {

				String[] infos = line.split(FIELDSEPERATOR);
				// Lines with fewer than 17 fields are skipped silently; fields beyond the seventeenth
				// are ignored.
				if (infos.length < 17) {
					continue;
				}

				psts.setString(1, infos[0]);//PII_PRODUCTCODE
				psts.setString(2, infos[1]);//PII_PRODUCTNAME
				psts.setString(3, infos[2]);//PII_CUSTOMERTYPE
				psts.setString(4, infos[3]);//PII_SUBJECTCODE
				psts.setString(5, infos[4]);//PII_CURRENCY
				psts.setString(6, infos[5]);//PII_RATECODE
				psts.setString(7, infos[6]);//PII_RALOCATABLEMODE
				psts.setString(8, infos[7]);//PII_RATE
				psts.setString(9, infos[8]);//PII_INCOMELIMIT
				psts.setString(10, infos[9]);//PII_SINGLEMAXAMT
				psts.setString(11, infos[10]);//PII_STARTAMT
				psts.setString(12, infos[11]);//PII_INCREASEAMOUNT
				psts.setString(13, infos[12]);//PII_MAXAMT
				psts.setString(14, infos[13]);//PII_STARTDATE
				psts.setString(15, infos[14]);//PII_ENDDATE
				psts.setString(16, infos[15]);//PII_BOOKKEEP
				psts.setString(17, infos[16]);//PII_BEIYONG
				// Every loaded row gets mark "0" and category "001", the same category the delete
				// above clears.
				psts.setString(18, "0");

				psts.setString(19, "001");

				psts.addBatch();

				count++;
			}

			// All rows go in one batch and one commit with the delete; on failure both are rolled
			// back and the failure reaches the caller.
			psts.executeBatch();
			conn.commit();

		}catch(Exception e){

			Trace.log("FORMAT", 3, "批量插入数据库失败！{}", e.getMessage());
			e.printStackTrace();
			conn.rollback();
			throw e;

		}finally{
			psts.close();
			conn.close();
		}
		System.out.println("All down : " + count);
		conn.close();

	}

	private void excuteShell(String fileName) {

		// This local variable shadows the process field, which stays null.
		Process process = null;

		List<String> processList = new ArrayList<String>();

		String line = "";

		Trace.log("FORMAT", 3, "开始解析！");

		try {

			// 在本地目录执行解压命令
			String uncompress = "uncompress -f " + fileName;

			Trace.log("FORMAT", 3, "路径：{}", getLocalPath());
			// Runs in localPath with the file name taken as a command argument; stderr is not
			// read.
			process = Runtime.getRuntime().exec(uncompress, null, new File(getLocalPath()));

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

			while ((line = input.readLine()) != null) {

				processList.add(line);
				Trace.log("FORMAT", 3, "linux命令：{}", line);

			}
			input.close();

		} catch (IOException e) {

			e.printStackTrace();

		}

	}


	public String getFtpurl() {
		return ftpurl;
	}

	public void setFtpurl(String ftpurl) {
		this.ftpurl = ftpurl;
	}

	public String getFtpport() {
		return ftpport;
	}

	public void setFtpport(String ftpport) {
		this.ftpport = ftpport;
	}

	public String getFusername() {
		return fusername;
	}

	public void setFusername(String fusername) {
		this.fusername = fusername;
	}

	public String getFpassword() {
		return fpassword;
	}

	public void setFpassword(String fpassword) {
		this.fpassword = fpassword;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}


}
