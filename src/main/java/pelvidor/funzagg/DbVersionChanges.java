/*
 * Applies numbered schema and data changes for one module in ascending id order, with DbVersion
 * holding the highest id already applied, so a step runs only while the stored version is below
 * its id. The constructors bind a DbVersion to a connection, by default the one from Db.getConn(),
 * and build the exception used when a reservation fails. esegui walks the steps, most of them
 * through the private sql helper. Each step calls prenotaChanges, turns autocommit off, runs its
 * statements, stores its id, releases the reservation with rimuoviPrenotazioneChanges and commits.
 * On failure esegui rolls back, releases the reservation and rethrows; on exit it sets autocommit
 * back on.
 */
package pelvidor.funzagg;

import gestioneFatture.main;

import pelvidor.impexp.MainImpExp;

import it.tnx.Db;
import it.tnx.commons.DbVersion;
import it.tnx.commons.DebugFastUtils;
import it.tnx.commons.RunnableWithArgs;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class DbVersionChanges {

	/**
	 * Read before each step and updated after it; every step compares its id with getVersion().
	 */
	DbVersion dbv = null;

	/**
	 * Thrown by the sql helper when prenotaChanges returns false; its message is built once in the
	 * constructor from dbv.running as it was at that moment.
	 */
	Exception excLock = null;

	/**
	 * All steps run on this one connection, and esegui switches its autocommit mode back and
	 * forth.
	 */
	Connection conn = null;
	
	public DbVersionChanges(String modulo) throws Exception {
		this(modulo, null);
	}

	public DbVersionChanges(String modulo, final RunnableWithArgs showAttesa) throws Exception {
		// Uses the connection from Db.getConn() when the caller gives none.
		this( modulo, showAttesa, Db.getConn() );
	}

	public DbVersionChanges(String modulo, final RunnableWithArgs showAttesa, final Connection conn) throws Exception {
		this.conn = conn;
		// Must come before excLock is built, since that message reads dbv.running.
		dbv = new DbVersion(conn, modulo, showAttesa);

		excLock = new Exception("Impossibile apportare le modifiche\n" + DebugFastUtils.dumpAsString( dbv.running ));

		if (main.isServer) {
			System.out.println("pelvidor.funzagg.DbVersionChanges modulo:" + modulo );
		}
	}

	public boolean esegui() throws Exception {
		try {
			// This local copy is rebuilt at call time, so the inline steps 1, 5, 11 and 15 report
			// dbv.running as it is now, while the sql helper still throws the field built in the
			// constructor.
			Exception excLock =  new Exception("Impossibile apportare le modifiche\n" + DebugFastUtils.dumpAsString( dbv.running ));

			Integer id = null;
			String sql = null;

			id = 1;
			sql = null;
			// Step 1 needs a reservation only when the note table is missing; if the table already
			// exists, only the version number is written.
			if ( dbv.getVersion() < id ) {
				if ( !dbu.existTable(conn, "note") ) {

					if ( !dbv.prenotaChanges(conn, 300) ) {
						throw excLock;
					}
					conn.setAutoCommit( false );
					System.out.println("DbVersionChanges " + DebugFastUtils.dumpAsString(dbv.running));

					dbu.tryExecQuery( conn,
							"CREATE TABLE `note` (" +
									"\n\t`id` INT NOT NULL AUTO_INCREMENT," +
									"\n\t`tabella` VARCHAR(50) NOT NULL," +
									"\n\t`id_tab` INT NOT NULL," +
									"\n\t`note` TEXT NOT NULL," +
									"\n\t`id_utente` INT NOT NULL," +
									"\n\t`ts` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
									"\n\tPRIMARY KEY (`id`)" +
									"\n)" +
									"\nCOLLATE='utf8_general_ci'" +
									"\nENGINE=MyISAM;"
									, false);

					// The version is written on the same connection before the commit, so it is
					// committed together with the step's other changes.
					dbv.setVersion(conn, id);
					dbv.rimuoviPrenotazioneChanges(conn);

					conn.commit();
				} else {
					// table already present: only record the version
					dbv.setVersion(conn, id);
				}
			}

			// From here most steps go through sql with a timeout of 30; with a stored version of
			// 3, for example, the calls for ids 2 and 3 return at once and id 4 runs.
			sql(conn,2, 30, "ALTER TABLE `dati_azienda` ADD COLUMN `export_profis` TEXT NULL");

			sql(conn,3, 30, "CREATE TABLE IF NOT EXISTS `comuni_istat` (\n" +
					"  `nome` varchar(200) DEFAULT NULL,\n" +
					"  `sigla_auto` varchar(10) DEFAULT NULL,\n" +
					"  `codice_catastale_comune` varchar(10) NOT NULL,\n" +
					"  PRIMARY KEY (`codice_catastale_comune`)\n" +
					") ENGINE=MyISAM DEFAULT CHARSET=utf8");

			// The resource file is read on every call, before sql checks whether step 4 has
			// already been applied.
			sql(conn,4, 30, getSqlComuniIstat());

			id = 5;
			sql = null;
			if ( dbv.getVersion() < id ) {

				if ( !dbv.prenotaChanges(conn, 60) ) {
					throw excLock;
				}
				conn.setAutoCommit( false );
				System.out.println("DbVersionChanges " + DebugFastUtils.dumpAsString(dbv.running));

				// Called before the table is altered and before the version is written, so it runs
				// again if this step fails and is retried.
				MainImpExp.initDatiAziendaXmlPaSpesometro();
				sql = "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN `progressivo_spesometro` INT NULL, ADD COLUMN progressivo_spesometro_ts TIMESTAMP";
				try {
					dbu.tryExecQuery(conn, sql, false);
				} catch (SQLException sqle) {
					System.out.println("DbVersionChanges sql (id:" + id + ") errcode:" + sqle.getErrorCode() + " sqlstate:" + sqle.getSQLState() + " msg:" + sqle.getMessage());
					// 1060: duplicate column, the change is already applied
					if (sqle.getErrorCode() != 1060) throw sqle;
				}
				dbv.setVersion(conn, id);
				dbv.rimuoviPrenotazioneChanges(conn);
				conn.commit();
			}

			// Steps 6 and 7 are tried only when export_spesometro is missing; on a database that
			// already has it, neither id is written by itself, and the next versioned step that
			// runs records a higher id.
			if ( !dbu.existTable(conn, "export_spesometro") ) {

				sql =  "CREATE TABLE `export_spesometro` (";
				sql += "\n\t`id` INT(11) NOT NULL AUTO_INCREMENT,";
				sql += "\n\t`ts` TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,";
				sql += "\n\t`tipo` VARCHAR(3) NULL DEFAULT NULL COMMENT 'DTE / DTR / ANN',";
				sql += "\n\t`progressivo` INT(11) NULL DEFAULT NULL,";
				sql += "\n\t`nome_file` VARCHAR(500) NULL DEFAULT NULL,";
				sql += "\n\t`note` VARCHAR(255) NULL DEFAULT NULL,";
				sql += "\n\t`hostname` VARCHAR(255) NULL DEFAULT NULL,";
				sql += "\n\t`login_so` VARCHAR(255) NULL DEFAULT NULL,";
				sql += "\n\t`username_id` INT(11) NULL DEFAULT NULL,";
				sql += "\n\t`username` VARCHAR(255) NULL DEFAULT NULL,";
				sql += "\n\tPRIMARY KEY (`id`)";
				sql += "\n)";
				sql += "\nCOLLATE='utf8_general_ci'\nENGINE=MyISAM;";
				sql(conn,6, 30, sql);

				sql =  "CREATE TABLE `export_spesometro_fatture` (";
				sql += "\n\t`id` INT(11) NOT NULL AUTO_INCREMENT,";
				sql += "\n\t`id_padre` INT(11) NULL DEFAULT NULL,";
				sql += "\n\t`posizione` INT(11) NULL DEFAULT NULL,";
				sql += "\n\t`tipo_fattura` CHAR(1) NULL DEFAULT NULL COMMENT 'V vendite / A acquisti',";
				sql += "\n\t`id_fattura` INT(11) NULL DEFAULT NULL,";
				sql += "\n\tPRIMARY KEY (`id`)";
				sql += "\n)";
				sql += "\nCOLLATE='utf8_general_ci'\nENGINE=MyISAM";
				sql(conn,7, 30, sql);
			}

			// Not versioned: this check runs on every call without a reservation and adds the
			// columns whenever dich_cod_fiscale is absent.
			if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "dich_cod_fiscale") ) {
				dbu.tryExecQuery(conn, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN `dich_cod_fiscale` VARCHAR(30) NULL, ADD COLUMN dich_carica VARCHAR(10)", false, true);
			}

			// Must follow the previous check, because the new column is placed after dich_carica;
			// step 12 in turn places metodo_invio after this column.
			if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "avviso_clie_forn") ) {
				dbu.tryExecQuery(conn, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN `avviso_clie_forn` TIMESTAMP NULL after dich_carica", false, true);
			}

			sql(conn,10, 30, "ALTER TABLE `files` CHANGE COLUMN `type` `type` VARCHAR(50) NULL DEFAULT NULL");

			id = 11;
			sql = null;
			if ( dbv.getVersion() < id ) {

				if ( !dbv.prenotaChanges(conn, 60) ) {
					throw excLock;
				}

				// The version is read again after the reservation, so a change another holder
				// applied while this code waited is not run twice; in that case only the
				// reservation is released.
				if ( dbv.getVersion() < id ) {

					conn.setAutoCommit( false );
					System.out.println("DbVersionChanges " + DebugFastUtils.dumpAsString(dbv.running));

					// align files.type with the extension of the file name
					List<Map> list = dbu.getListMap(conn, "select id, filename, type, filename_drp_smb from files order by id");
					for (Map f : list) {
						String filename = cu.s(f.get("filename"));
						if (StringUtils.isBlank(filename)) {
							filename = cu.s(f.get("filename_drp_smb"));
						}
						if (StringUtils.isNotBlank(filename)) {
							// For example, "report.final.PDF" gives "PDF"; a stored type of "pdf"
							// matches ignoring case, so no update runs, and a name without a dot
							// gives an empty extension and the row is skipped.
							String filenameType = StringUtils.substringAfterLast(filename, ".");
							String type = cu.s(f.get("type"));
							if (StringUtils.isNotBlank(filenameType)) {
								if (!filenameType.equalsIgnoreCase(type)) {
									// Both values go through dbu.sql before they are joined into
									// the statement.
									sql = "update files set type = " + dbu.sql(filenameType) + " where id = " + dbu.sql(f.get("id"));
									dbu.tryExecQuery( conn, sql);
								}
							}
						}
					}

					dbv.setVersion(conn, id);
					dbv.rimuoviPrenotazioneChanges(conn);
					conn.commit();

				} else {
					dbv.rimuoviPrenotazioneChanges(conn);
				}

			}

			sql(conn,12, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN metodo_invio VARCHAR(50) NULL DEFAULT NULL after avviso_clie_forn, ADD COLUMN `pec_sdi` VARCHAR(100) NULL DEFAULT NULL");

			sql(conn,13, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN `url_invio_esterno` VARCHAR(500) NULL DEFAULT NULL");

			sql(conn,14, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN dg_dr_totale_da_esportare varchar(30) null default null");

			id = 15;
			sql = null;
			if ( dbv.getVersion() < id ) {

				if ( !dbv.prenotaChanges(conn, 60) ) {
					throw excLock;
				}

				conn.setAutoCommit( false );
				System.out.println("DbVersionChanges " + DebugFastUtils.dumpAsString(dbv.running));

				// Each column is checked one by one, so a partly applied step 15 adds only the
				// columns still missing instead of depending on error codes.
				if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "provider") ) {
					dbu.tryExecQuery( conn, "alter table export_xml_pa_parametri add column provider varchar(100) null");
				}
				if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "provider_username") ) {
					dbu.tryExecQuery( conn, "alter table export_xml_pa_parametri add column provider_username varchar(100) null");
				}
				if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "provider_password") ) {
					dbu.tryExecQuery( conn, "alter table export_xml_pa_parametri add column provider_password varchar(250) null");
				}

				if ( !dbu.existColumn(conn, "export_xml_pa_parametri", "serie_fatt_acq") ) {
					dbu.tryExecQuery( conn, "alter table export_xml_pa_parametri add column serie_fatt_acq char(1) null");
				}

				dbv.setVersion(conn, id);
				dbv.rimuoviPrenotazioneChanges(conn);
				conn.commit();

			}

			sql(conn,16, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN provider_key1 varchar(250) null default null, ADD COLUMN provider_key2 varchar(250) null default null");

			sql(conn,17, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_esigibilita_iva char(1) null");

			sql(conn,18, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_tipo_vis_fattura char(1) null");

			sql(conn,19, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN terzo_int_denominazione varchar(80) null");

			sql(conn,20, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN terzo_int_id_paese char(2) null");

			sql(conn,21, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN terzo_int_p_iva varchar(50) null");

			sql(conn,22, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN terzo_int_c_fiscale varchar(50) null");

			sql(conn,23, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_modo_import_fornitori varchar(10) null");
			sql(conn,24, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_serie_import varchar(10) null");
			sql(conn,25, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_cartella_export varchar(500) null");

			sql(conn,26, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_codice_tipo_articoli varchar(500) null");
			sql(conn,27, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_inserisci_note char(1) null");
			// Runs once, right after step 27 creates the column, and sets every existing row to
			// 'S'; later rows are not affected by this step.
			sql(conn,28, 30, "update export_xml_pa_parametri set fe_inserisci_note = 'S'");

			sql(conn,29, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN export_lock varchar(500) null");

			sql(conn,30, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_formato_numerazione varchar(50) null");

			sql(conn,31, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_separatore_numero_anno varchar(1) null");

			sql(conn,32, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_genera_movimenti varchar(10) null");

			sql(conn,33, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN sogg_emit varchar(2) null");

			sql(conn,34, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN tipo_doc_ddt_fatt varchar(10) null");
			sql(conn,35, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN tipo_doc_prev_fatt varchar(10) null");

			sql(conn,36, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN fe_modalita_sconti_testata char(1) null");
			// The AFTER clause needs a progressivo column to exist in export_xml_pa_parametri.
			sql(conn,37, 30, "ALTER TABLE `export_xml_pa_parametri` ADD COLUMN `progressivob36` VARCHAR(5) NULL DEFAULT NULL AFTER `progressivo`");

			sql(conn,38, 30, "ALTER TABLE `test_fatt_xmlpa` ADD COLUMN `file_xml_prog_b36` VARCHAR(5) NULL DEFAULT NULL AFTER `file_xml_prog`");
			sql(conn,39, 30, "ALTER TABLE `test_fatt_acquisto_xmlpa` ADD COLUMN `file_xml_prog_gen_b36` VARCHAR(5) NULL DEFAULT NULL AFTER `file_xml_prog_gen`");

		} catch (Exception ex) {
			try {
				// Rollback first, then autocommit and the reservation; errors during this cleanup
				// are swallowed so the original exception is the one rethrown.
				conn.rollback();
				conn.setAutoCommit(true);
				dbv.rimuoviPrenotazioneChanges(conn);
			} catch (Exception ex1) {
			}

			throw ex;

		} finally {
			try {
				if (conn != null) {
					// the shared connection goes back to committing each statement
					conn.setAutoCommit(true);
				}
			} catch (Exception ex1) {
			}
		}

		// Reached only when every step was either skipped or applied; any failure leaves through
		// the rethrow instead.
		return true;
	}

	/**
	 * Runs the given statements as one versioned step; a null timeout becomes 300. The version is
	 * checked again after the reservation. A non-tolerated SQLException leaves the version
	 * unchanged and the reservation held, and the caller's catch rolls back and releases it.
	 */
	private void sql(Connection conn, int id, Integer timeout, String... sql) throws SQLException, Exception {
		if ( dbv.getVersion() < id ) {
			if ( !dbv.prenotaChanges(conn, (timeout == null ? 300 : timeout) ) ) {
				throw excLock;
			}
			if ( dbv.getVersion() < id ) {
				conn.setAutoCommit( false );
				System.out.println("DbVersionChanges " + DebugFastUtils.dumpAsString(dbv.running));
				// Statements run in the given order, and the first error that is not tolerated
				// stops the rest.
				for (String nsql : sql) {
					try {
						dbu.tryExecQuery( conn, nsql, false);
					} catch (SQLException sqle) {
						System.out.println("DbVersionChanges sql (id:" + id + ") errcode:" + sqle.getErrorCode() + " sqlstate:" + sqle.getSQLState() + " msg:" + sqle.getMessage());
						// 1060 duplicate column, 1061 duplicate key, 1050 table exists: already applied
						if (sqle.getErrorCode() != 1060 && sqle.getErrorCode() != 1061 && sqle.getErrorCode() != 1050) throw sqle;
					}
				}
				dbv.setVersion(conn, id);
				dbv.rimuoviPrenotazioneChanges(conn);
				conn.commit();
			} else {
				dbv.rimuoviPrenotazioneChanges(conn);
			}
		}
	}

	private String getSqlComuniIstat() throws IOException {
		// The whole resource is read as one UTF-8 string, and the try-with-resources closes the
		// stream afterwards.
		try (InputStream in = getClass().getResourceAsStream("/pelvidor/res/comuni_istat.sql.txt")) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

}
