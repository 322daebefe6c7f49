/*
 * Holds the billing proxy settings (host, API version, front URL, closable flag) and builds the
 * regist and verify endpoint URLs from the host and version. The nested Builder gathers values
 * through chained setters, and its build method resolves an empty host before creating the
 * environment object.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public class PayEnvironment implements Serializable {

	private String proxyDomain = null;
	private String frontUrl = null;
	private int proxyVersion = 1;
	private boolean closable = false;

	public PayEnvironment(String proxyDomain, int proxyVersion, String frontUrl, boolean closable) {
		this.proxyDomain = proxyDomain;
		this.frontUrl = frontUrl;
		this.proxyVersion = proxyVersion;
		this.closable = closable;
	}

	public String getFrontUrl() {
		return this.frontUrl;
	}

	public String getProxyDomain() {
		return this.proxyDomain;
	}

	public String getProxyRegistUrl() {
		return proxyDomain + "/v" + proxyVersion + "/regist";
	}

	public String getProxyVerifyUrl() {
		return proxyDomain + "/v" + proxyVersion + "/verify";
	}

	public boolean isClosable() {
		return this.closable;
	}

	public static class Builder {
		private String proxyDomain = "";
		private String frontUrl = null;
		private int proxyVersion = 1;
		private boolean closable = false;

		public PayEnvironment build(Context context) {

			// Fallback order for the host is: an explicit setProxyDomain value, then the manifest
			// meta-data, then a dev or production default chosen by Utility.isDevZone. A null from
			// setProxyDomain also counts as empty here. The resolved host is written back into the
			// builder, so later builds reuse it.
			if (TextUtils.isEmpty(proxyDomain)) {
				// Manifest meta-data overrides the default proxy host
				String metaData = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
				if(!TextUtils.isEmpty(metaData)) {
					proxyDomain = metaData;
				} else {
					if (Utility.isDevZone()) {
						proxyDomain = "https://dev.billing-proxy.example";
					} else {
						proxyDomain = "https://billing-proxy.example";
					}
				}
			}
			return new PayEnvironment(this.proxyDomain, this.proxyVersion, this.frontUrl, this.closable);
		}

		public Builder setClosable(boolean closable) {
			this.closable = closable;
			return this;
		}

		public Builder setFrontUrl(String frontUrl) {
			this.frontUrl = frontUrl;
			return this;
		}

		public Builder setProxyDomain(String proxyDomain) {
			this.proxyDomain = proxyDomain;
			return this;
		}

		public Builder setProxyVersion(int proxyVersion) {
			this.proxyVersion = proxyVersion;
			return this;
		}

		/**
		 * Sets the same field as setProxyVersion.
		 */
		public Builder setVersion(int version) {
			this.proxyVersion = version;
			return this;
		}
	}
}
