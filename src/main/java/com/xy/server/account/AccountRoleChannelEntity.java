/*
 * Wraps a mutable list of role-channel bindings, deriving an integer id from its first entry and
 * lazily caching comma-joined distinct server ids and game versions.
 */
package com.xy.server.account;

import com.xy.server.account.bean.AccountRoleChannel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountRoleChannelEntity {

	private int GVA_ID;
	private List<AccountRoleChannel> list;
	// 角色绑定的服务器列表
	private String servers;
	// 角色绑定的游戏版本列表
	private String gameVersions;
	
	public AccountRoleChannelEntity(List<AccountRoleChannel> list) {
		this.list = list;
	}
	
	/**
	 * Computed on first call by hashing the first entry's game version concatenated with its
	 * account id, e.g. "v1" and 42 give the hash of "v142"; an empty list makes get(0) throw.
	 */
	public int getGVA_ID() {
		if (GVA_ID == 0) {
			AccountRoleChannel arc = list.get(0);
			GVA_ID = (arc.getGameVersion() + arc.getAccountId()).hashCode();
		}
		
		return GVA_ID;
	}
	
	public List<AccountRoleChannel> getList() {
		return list;
    }

	public void setList(List<AccountRoleChannel> list) {
	    this.list = list;
    }
	
	public void add(AccountRoleChannel accountRoleChannel) {
		list.add(accountRoleChannel);
	}
	
	/**
	 * Removes and returns the first entry with the given role id, or null if none; returning right
	 * after list.remove keeps the for-each iterator from advancing over the changed list.
	 */
	public AccountRoleChannel remove(int roleId) {
		for (AccountRoleChannel arc : list) {
			if (arc.getRoleId() == roleId) {
				list.remove(arc);
				return arc;
			}
		}
		
		return null;
	}
	
	  /**
	   * Rebuilt only when not yet built or refresh is true; otherwise the cached string is
	   * returned even after add or remove changed the list. Ids keep first-seen order, e.g.
	   * servers 3,5,3 give "3,5"; an empty list gives "".
	   */
	  public String getServers(boolean refresh) 
	  {
	    if ((this.servers == null) || (refresh)) {
	      StringBuilder builder = new StringBuilder();
	      Set<Integer> set = new HashSet<Integer>();
	      for (AccountRoleChannel arc : this.list) {
	        if (!set.contains(arc.getServerId())) {
	          set.add(arc.getServerId());
	          builder.append(",").append(arc.getServerId());
	        }
	      }
	      this.servers = builder.toString();
	      // Every id is appended with a leading comma, so stripping just the first character
	      // leaves a clean comma-separated list.
	      if (this.servers.startsWith(","))
	        this.servers = this.servers.substring(1);
	    }
	    return this.servers;
	  }
	  
	  /**
	   * Same lazy caching and first-seen de-duplication as getServers, applied to game version
	   * strings.
	   */
	  public String getGameVersions(boolean refresh) 
	  {
	    if ((this.gameVersions == null) || (refresh)) {
	      StringBuilder builder = new StringBuilder();
	      Set<String> set = new HashSet<String>();
	      for (AccountRoleChannel arc : this.list) {
	        if (!set.contains(arc.getGameVersion())) {
	          set.add(arc.getGameVersion());
	          builder.append(",").append(arc.getGameVersion());
	        }
	      }
	      this.gameVersions = builder.toString();
	      if (this.gameVersions.startsWith(","))
	        this.gameVersions = this.gameVersions.substring(1);
	    }
	    return this.gameVersions;
	  }
}
