-- Deployment packages: applied at start by DeploymentPackagesServiceSpringConfig, so every
-- statement may run again on an existing database. Times are epoch milliseconds, users are uuids.
CREATE TABLE IF NOT EXISTS dpkg_package (
  id BIGINT NOT NULL PRIMARY KEY,
  uuid VARCHAR(255) NOT NULL UNIQUE,
  app_uuid VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  description VARCHAR(4000),
  proj_mgmt_url VARCHAR(2000),
  data_source_uuid VARCHAR(255),
  include_app_config BOOLEAN NOT NULL,
  icf_document_id BIGINT,
  icf_status SMALLINT NOT NULL,
  created_by VARCHAR(255),
  created_ts BIGINT NOT NULL,
  modified_by VARCHAR(255),
  modified_ts BIGINT NOT NULL,
  version BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS dpkg_package_app ON dpkg_package (app_uuid);

CREATE TABLE IF NOT EXISTS dpkg_package_object (
  package_id BIGINT NOT NULL,
  object_uuid VARCHAR(255) NOT NULL,
  object_type VARCHAR(255) NOT NULL,
  PRIMARY KEY (package_id, object_uuid),
  FOREIGN KEY (package_id) REFERENCES dpkg_package (id) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS dpkg_package_object_uuid ON dpkg_package_object (object_uuid);

CREATE TABLE IF NOT EXISTS dpkg_package_db_script (
  package_id BIGINT NOT NULL,
  ddl_doc_id BIGINT NOT NULL,
  seq INT NOT NULL,
  created_by VARCHAR(255),
  created_ts BIGINT NOT NULL,
  PRIMARY KEY (package_id, ddl_doc_id),
  FOREIGN KEY (package_id) REFERENCES dpkg_package (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS dpkg_package_plugin (
  package_id BIGINT NOT NULL,
  plugin_key VARCHAR(255) NOT NULL,
  PRIMARY KEY (package_id, plugin_key),
  FOREIGN KEY (package_id) REFERENCES dpkg_package (id) ON DELETE CASCADE
);
