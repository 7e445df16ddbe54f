-- Turns a fresh installation made with examples/bb-config.properties (Oracle) into one that an
-- administrator would meet before an upgrade: the content system's module at 7.2.16 in the global
-- schema and 7.2.25 in the docstore, with old-format data. Run on the H2 file of the Oracle stand-in:
--   java -cp <h2 jar> org.h2.tools.RunScript -url "jdbc:h2:./run/h2/oracle_localhost_1521_ORCL;MODE=Oracle" \
--     -user sa -script examples/older-installation.sql

UPDATE BB_BB60_CMS.XYTHOS_VERSION SET VERSION3 = 16 WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule';
UPDATE BB_BB60_CMS_DOC.XYTHOS_VERSION SET VERSION3 = 25 WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule';

-- The platform's users: guest, alice (12) and bob (13); carol and user 99 do not exist.
CREATE SCHEMA IF NOT EXISTS BB_BB60;
CREATE TABLE IF NOT EXISTS BB_BB60.USERS (PK1 INT NOT NULL, USER_ID VARCHAR(100) NOT NULL);
INSERT INTO BB_BB60.USERS VALUES (1, 'guest'), (12, 'alice'), (13, 'bob');

-- Global schema: the module came with its old name, comment sharing was unset, old listeners and parser.
DELETE FROM BB_BB60_CMS.XY_WEB_APPLICATION_MODULES WHERE MODULE_NAME = 'CSAppModule';
UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'UNSET' WHERE PARAMETER_NAME = 'Xythos.StorageServer.CommentSharing';
UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'TRUE' WHERE PARAMETER_NAME = 'Xythos.WebUI.WebUIEnabled';
UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS
  SET PARAMETER_VALUE = 'my.AsyncListener, blackboard.cms.events.recyclebin.FileSystemEntryMovedAsyncListenerImpl,blackboard.cms.events.recyclebin.FileSystemEntryCreatedAsyncListenerImpl,com.xythos.plugins.lucene.LuceneEventListener'
  WHERE PARAMETER_NAME = 'Xythos.Internal.AsyncEventListenerClasses';
UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS
  SET PARAMETER_VALUE = 'blackboard.cms.events.recyclebin.FileSystemEntryMovedImmediateListenerImpl,my.SyncListener'
  WHERE PARAMETER_NAME = 'Xythos.Internal.SyncEventListenerClasses';
INSERT INTO BB_BB60_CMS.XY_SEARCH_PARSER_FACTORIES VALUES ('blackboard.cms.fulltext.extraction.BbContentParserFactory'), ('my.ParserFactory');
-- Property definitions under another namespace (color clashes with blackboard.com's, size does not)
-- and the old comment-sharing definition in blackboard.com.
INSERT INTO BB_BB60_CMS.XY_NAMESPACES VALUES (3, 'custom');
INSERT INTO BB_BB60_CMS.XY_PROPERTY_DEFINITIONS VALUES (20, 2, 'color', 1, 'Y', 'N'), (21, 3, 'color', 1, 'Y', 'N'),
  (22, 3, 'size', 1, 'Y', 'N'), (23, 2, 'comments_sharedorprivate', 1, 'Y', 'N');
-- Principals: old ids of existing users, of a missing one, the old guest id, and a new id whose user is gone.
INSERT INTO BB_BB60_CMS.XY_PRINCIPAL_LOOKUPS VALUES (10, 'U:alice'), (11, 'U:carol'), (12, 'U:guest'), (13, 'BB:U:_99_1'), (14, 'BB:U:_13_1');
INSERT INTO BB_BB60_CMS.XY_PRINCIPAL_LOOKUP_ALIASES VALUES (10, 'U:alice', 1), (11, 'U:carol', 1), (12, 'U:guest', 1), (13, 'BB:U:_99_1', 1), (14, 'BB:U:_13_1', 1);
INSERT INTO BB_BB60_CMS.XY_USER_MATCH_INFO VALUES (1, 'U:alice', 1, 1, 'alice'), (2, 'U:guest', 1, 1, 'guest');
INSERT INTO BB_BB60_CMS.IDG_USERS VALUES (13, NULL, 1);

-- Docstore: the same principals, portfolio groups in the old forms, a trash folder with a file.
INSERT INTO BB_BB60_CMS_DOC.XYF_PRINCIPAL_LOOKUPS VALUES (20, 'U:alice'), (21, 'U:carol'), (22, 'U:guest'), (23, 'BB:U:_99_1'),
  (30, 'G:PG:7'), (31, 'G:PG:NULL'), (32, 'G:PG:8'), (33, 'G:PG:_8_1');
INSERT INTO BB_BB60_CMS_DOC.XYF_PRINCIPAL_LOOKUP_ALIASES VALUES (20, 'U:alice', 1), (21, 'U:carol', 1), (22, 'U:guest', 1),
  (23, 'BB:U:_99_1', 1), (30, 'G:PG:7', NULL), (31, 'G:PG:NULL', NULL), (32, 'G:PG:8', NULL), (33, 'G:PG:_8_1', NULL);
INSERT INTO BB_BB60_CMS_DOC.XYF_FILES VALUES (100, 'D', 'trash', 20, 20, 20, 'N'), (101, 'F', 'text/plain', 20, 20, 20, 'N');
INSERT INTO BB_BB60_CMS_DOC.XYF_URLS VALUES (100, 100, '/users/alice/trash', 1), (101, 101, '/users/alice/trash/a.txt', 1);
INSERT INTO BB_BB60_CMS_DOC.XYF_ENTRY_ACLS VALUES (101, 20, 'Y', 'Y', 'N', 'N', NULL, NULL, NULL, NULL), (101, 32, 'Y', 'N', 'N', 'N', NULL, NULL, NULL, NULL);
-- Properties: comment sharing with old values, a clashing custom color, a recycle-bin owner with an old id.
INSERT INTO BB_BB60_CMS_DOC.XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID,
  VALUE_POSITION, STRING_VALUE) VALUES (0, 200, 1, 23, 0, 'privateAll'), (0, 201, 1, 23, 0, 'shared'),
  (0, 202, 1, 21, 0, 'red'), (0, 202, 1, 20, 0, 'blue'), (0, 203, 1, 21, 0, 'green'), (0, 204, 1, 1, 0, 'U:alice');
