/*
 * Resolves provisioning server host names to IP addresses and sends one provisioning request per
 * run to one of those addresses. run reads a semicolon-separated address list cached in default
 * SharedPreferences under MainActivity.storeDnIp. If that list is empty or "NULL", getAddress
 * walks the primary host list, and then the backup list if needed, calling resolveAddress for each
 * host and caching the first non-empty result. Static fields (ipList, ipNumIndex, transportType,
 * currentDnsIndex, primaryFail) keep their values across Resolver instances, so successive runs
 * move through the transport types and then through the cached addresses. When every address has
 * been used, the cache is reset to "NULL" so that resolution runs again.
 */
package com.app.provisioning;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.dnsClass.DNSHeader;
import com.app.dnsClass.DNSRecord;
import com.app.dnsClass.DnsClientJava;
import com.app.hello_platinum.MainActivity;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import opt.log.OmLogger;

public class Resolver implements Runnable {

	/**
	 * Cached addresses split from the stored string. The array allocated in the constructor is
	 * replaced by the split result each time run reads the cache.
	 */
	static String[] ipList;
	/**
	 * Chooses the sender in run's switch. It is static and advanced once per run, so consecutive
	 * runs try the next transport.
	 */
	static int transportType=1;
	public static final int dnsLength= 2;
	static int ipDnIndex;
	int port;
	/**
	 * Index into ipList of the address used by the next run. It advances after transport type 6
	 * and wraps to 0 once the list is used up.
	 */
	static int ipNumIndex;
	String ip;

	
	/**
	 * Stays null until run obtains it from the default preferences. getAddress checks for null
	 * before storing results.
	 */
	SharedPreferences.Editor resolvedEditor=null;
	/**
	 * Set when the primary list failed to resolve. While it is true, re-resolution after the list
	 * is used up goes straight to the backup hosts.
	 */
	static boolean primaryFail;
	/**
	 * Position in whichever host list getAddress is walking. It is shared across instances and
	 * reset to 0 by run before switching to the backup list.
	 */
	static int currentDnsIndex;
	
	
	byte []info;
	InetAddress []add;
	/**
	 * Keeps the request payload, which is passed unchanged to whichever sender run creates, and
	 * fills each host list with two names.
	 */
	Resolver(byte []i){
		info=i;
		primaryDns.add("www.primary-one.example");
		primaryDns.add("www.primary-two.example");
		backupDns.add("www.backup-one.example");
		backupDns.add("www.backup-two.example");
		ipList = new String[10];
	}
	
	
	
	
	int countDns=2;
	ArrayList<String> primaryDns = new ArrayList<String>(); 
	ArrayList<String> backupDns = new ArrayList<String>(); 
	StringBuilder resolvedBuilder= new StringBuilder();

	/**
	 * Tries each DNS server in turn and returns as soon as one answer record gives a non-null
	 * address, so the set holds at most one address from that path. If no server answers, it falls
	 * back to InetAddress.getByName. Any exception returns null, which getAddress treats as
	 * failure.
	 */
	public static Set<String> resolveAddress(String host, byte queryType) {
		try {
			Set<String> resolved = new HashSet<String>();
			// read the DNS servers configured on the device through the hidden SystemProperties API
			Method getProperty = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			ArrayList<String> servers = new ArrayList<String>();
			String[] keys = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
			for (int i = 0; i < keys.length; i++) {
				String server = (String) getProperty.invoke(null, keys[i]);
				// Skips empty properties and repeated servers. The two fallback servers added next
				// are appended without this check.
				if (server != null && !"".equals(server) && !servers.contains(server)) {
					servers.add(server);
				}
			}
			servers.add(PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).getString("pref_fallback_dns1", "8.8.8.8"));
			servers.add(PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).getString("pref_fallback_dns2", "8.8.4.4"));
			for (String server : servers) {
				DNSHeader header = new DnsClientJava().DnsQuery(host, queryType, server);
				if (header == null) {
					OmLogger.logger.info("Result is null.");
					continue;
				}
				for (DNSRecord record : header.ANRecord) {
					OmLogger.logger.info("ipv6 address:  "
							+ IncomingInformation.printHexDump(record.Data, record.Data.length));
					String address;
					// 28 is the DNS AAAA record type.
					if (queryType == 28) {
						// AAAA answer: take the IPv4 address wrapped inside the IPv6 one
						address = Ipv4ToIpv6Wrapping.unwrapIpv6ToIpv4(Inet6Address.getByAddress(record.Data).getHostAddress());
					} else {
						address = InetAddress.getByAddress(record.Data).getHostAddress();
					}
					if (address != null) {
						OmLogger.logger.info("IPV4 address resolved from " + host + " : " + address);
						resolved.add(address);
					}
					if (resolved.size() > 0) {
						return resolved;
					}
				}
			}
			// fall back to the system resolver
			if (resolved.isEmpty()) {
				resolved.add(InetAddress.getByName(host).getHostAddress());
			}
			return resolved;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns 0 when a host resolves or when IncomingInformation.ignoreMoreReq is set, and -1 once
	 * every remaining host has failed. The cursor is the static currentDnsIndex, so a later call
	 * resumes where the last one stopped.
	 */
	int getAddress(ArrayList <String> dns) {
		
		int sizeDns =dns.size();
		
		try {
			
			while (currentDnsIndex < sizeDns) {

				if (IncomingInformation.ignoreMoreReq) {
					return 0;
				}

				resolvedBuilder = new StringBuilder();
				
				OmLogger.logger.info("Resolving DNS : " + dns.get(currentDnsIndex));
				Set<String> addSet = resolveAddress(dns.get(currentDnsIndex), (byte) 28);

				// Advanced before checking the result, so a failed host is not retried within this
				// call.
				currentDnsIndex++;
				
				if (addSet == null || addSet.size() == 0) {
					
					OmLogger.logger.info("IP NOT NULL (SIZE) : " + dns.size());
					
				} else {

					for (String s : addSet) {
						resolvedBuilder.append(s + ";");

						OmLogger.logger.info("IP NOT NULL : " + s);
					}
					if (resolvedEditor != null) {
						resolvedEditor.putString(MainActivity.storeDnIp, resolvedBuilder.toString());
						resolvedEditor.commit();
					}

					// Wraps the cursor. For example, with two hosts, success on the second leaves
					// index 2, which becomes 0, so the next call starts at the first host.
					currentDnsIndex %= (sizeDns);
					return 0;

				}
			}
		}catch (Exception e) {
			OmLogger.logger.error("hello : " + Log.getStackTraceString(e));
		}

		// Reached after the loop runs out or after an exception. For example, with two hosts that
		// both fail, the index goes 0→1→2, then 3, and 3 % 2 gives 1.
		currentDnsIndex++;
		currentDnsIndex %= (sizeDns);

		return -1;
	}

	@Override
	public void run() {
		
		try {
			SharedPreferences pref_resolved = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
			
			Random rand = new Random();
			
			if (pref_resolved != null) {
				resolvedEditor = pref_resolved.edit();

				// An empty string is the default when nothing has been cached yet.
				String storedIps= pref_resolved.getString(MainActivity.storeDnIp, "");
				
				/**
				 * storeDnIp is empty or NULL when the full dns list has been
				 * used, so resolve the DNS again and store the result in prefs
				 * */
				if(storedIps.equalsIgnoreCase("") || storedIps.equalsIgnoreCase("NULL")) {
					OmLogger.logger.info("Going to resolve(first time) : " + storedIps);
					/**
					 * if the primary DNS failed to get resolved, start the
					 * backup DNS list from index 0
					 * */
					if (getAddress(primaryDns) < 0) {
						currentDnsIndex = 0;
						primaryFail = true;
						getAddress(backupDns);
					} else {
						primaryFail = false;
					}

					// Read again because getAddress has just committed the new list to the same
					// key.
					String ipStore = pref_resolved.getString(MainActivity.storeDnIp, "");
	
					OmLogger.logger.info("Resolve list " + ipStore);
					this.ipList = ipStore.split(";");
					ip = ipList[ipNumIndex];
					transportType = 1;

				}else {
					
					OmLogger.logger.info("Resolve list  2  "  + storedIps);
					this.ipList = storedIps.split(";");
					ip = ipList[ipNumIndex];
				}
			}
			
			
			
			

			OmLogger.logger.info("Got IP DNS " + ip);
			// Stops without sending when no usable address is available. The counters are left
			// unchanged, so the next run tries the same state again.
			if (ip == null||ip.equalsIgnoreCase("")){
				OmLogger.logger.info("IP is null at index  in dns:");
				return;
			}
			if(transportType==1)
				transportType++;
			// Each case starts its sender on a new thread and returns without waiting for it. The
			// ports are 33300 for UDP, 53000 for TCP, 443 for SSL, and 27, 89 and 27 for the three
			// HTTP variants, which differ in setEncodingVal.
			switch (transportType) {
			case 1:
				
				OmLogger.logger.info("Got Provisioning Transport type UDP");
				Send_Udp register_udp = new Send_Udp(info, ip,33300, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);
				new Thread(register_udp).start();
				break;
			case 2:
				
				OmLogger.logger.info("Got Provisioning Transport type TCP");
				Send_Tcp register_tcp = new Send_Tcp(info, ip,53000, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);
				new Thread(register_tcp).start();
				
				
				break;

			case 3:

				OmLogger.logger.info("Got Provisioning Transport type SSL");
				Send_SSL register_ssl = new Send_SSL(info, ip,443, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);

				new Thread(register_ssl).start();

				break;

			case 4:

				Send_Http register_http = new Send_Http(info, ip,27, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);
				register_http.setEncodingVal(0);
				new Thread( register_http).start();
				OmLogger.logger.info("Got Provisioning Transport type HTTP");
				break;

			case 5:
				
				OmLogger.logger.info("Dns resolved IP : Port" + ip + " : "
						+ port);
				Send_Http register_http2 = new Send_Http(info, ip,89, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);
				register_http2.setEncodingVal(0);
				new Thread(register_http2).start();
				OmLogger.logger.info("Got Provisioning Transport type HTTP64 send to signalPort 89");
				
				break;

			case 6:

				Send_Http register_http64 = new Send_Http(info, ip,27, 
						ConfigurationConstants.RequestType.PROV,
						ConfigurationConstants.ExceptionType.DNS_EX);
				register_http64.setEncodingVal(1);
				new Thread(register_http64).start();
				OmLogger.logger.info("Got Provisioning Transport type HTTP64 send to signalPort 27");
				break;

			default:
				OmLogger.logger.info("Invalid Provisioning transport type:  Resolver"+ transportType);
			}

			// Worked count: a value of 1 is raised to 2 before the switch, so each address is sent
			// through types 2 to 6 over five runs. The sixth step reaches 7, which resets the type
			// to 1 and moves to the next address.
			transportType++;
			// after the last transport type, move on to the next resolved IP
			if (transportType >= 7) {
				
				transportType =1;
				ipNumIndex++;
				if(ipNumIndex>=ipList.length) {
					OmLogger.logger.info("Full one dns list used ");
					ipDnIndex=0;
					ipNumIndex=0;
					countDns=2;
					resolvedBuilder = new StringBuilder();
					// Storing "NULL" makes the check in the next run treat the cache as used up
					// and resolve again.
					resolvedBuilder.append("NULL");
					//store NULL to resolve dns again
					if (resolvedEditor != null) {
						resolvedEditor.putString(MainActivity.storeDnIp,resolvedBuilder.toString());
						resolvedEditor.commit();
					}
					
					
					if (primaryFail)
						getAddress(backupDns);
					else if(getAddress(primaryDns)<0) 
					{ 
						currentDnsIndex=0;
						primaryFail=true;
						getAddress( backupDns);
					}
					OmLogger.logger.info("Resolve 5");
				}
			}
		}catch (Exception  e) {
			OmLogger.logger.error("ng : Exception: Resolver" + Log.getStackTraceString(e));
			if(resolvedEditor!=null)
				resolvedEditor.commit();
		}
	}
	
	public String getIpString(InetAddress inetAddr){
		return inetAddr.getHostAddress();
	}

	
}
