package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * Authentication settings shared by the project's connections: Kerberos is on when the
 * configuration they come from says hadoop.security.authentication=kerberos.
 */
public class AbstractConnection {
	public static final String AUTHENTICATION = "hadoop.security.authentication";
	public static final String METASTORE_PRINCIPAL = "hive.metastore.kerberos.principal";

	private boolean kerberosEnabled;
	private String metastorePrincipal;

	/**
	 * Reads the authentication settings from conf.
	 */
	public void initAuthentication(Configuration conf) {
		// Comparing from the literal side means an unset key (null) simply reads as Kerberos off.
		// Any letter case such as "KERBEROS" counts as on.
		kerberosEnabled = "kerberos".equalsIgnoreCase(conf.get(AUTHENTICATION));
		// May be null; buildAuthenticationConfig then sets no principal and writes only the
		// authentication mode.
		metastorePrincipal = conf.get(METASTORE_PRINCIPAL);
	}

	/**
	 * Writes the authentication settings read by initAuthentication into a Hive configuration;
	 * nothing is written when Kerberos is off.
	 */
	public void buildAuthenticationConfig(HiveConf config) {
		if (!kerberosEnabled) {
			return;
		}
		config.set(AUTHENTICATION, "kerberos");
		if (metastorePrincipal != null) {
			config.set(METASTORE_PRINCIPAL, metastorePrincipal);
		}
	}

	public boolean isKerberosEnabled() {
		return kerberosEnabled;
	}
}
