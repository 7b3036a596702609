/*
 * Hands out node names in turn, skipping any node whose status is not up. A ServerStatusChecker
 * thread pings each node once a minute with up to ten tries, marking it down after the tenth
 * failure and up again when it answers ok. When the algorithm is load, run asks each node for its
 * load every ten seconds, sorts the nodes from least to most loaded and restarts the rotation at
 * the first node. The one-argument constructor leaves the checker stopped until startServerDoctor
 * is called, while the no-argument one starts it.
 */
package fendato.sree.web;

import fendato.sree.SreeLog;
import fendato.util.GroupedThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

//This class is used to implement load balancing.
class LoadBalancer implements Runnable {
	    LoadBalancer(String qs) {
		testQuery = qs + "?op=load";
		statusQuery = qs + "?op=ping";
		serverDoctor = new ServerStatusChecker();
	    }

	    LoadBalancer() {
		this("");
		serverDoctor.start();
	    }

	    void startServerDoctor() {
		serverDoctor.start();
	    }

	    // returns the name of next node to use
	    public synchronized String getNextNode() {
		// Tries at most one pass over the list and returns null when no node is up or the list is
		// empty. In load mode, index 0 (the least loaded after sorting) is given twice per cycle.
		// With three nodes the order is 0, 0, 1, 2, then again 0, 0, 1, 2.
		for(int i = 0, n = servers.size(); i < n; i++) {
		    int idx = currentNode % n;
		    ServerNode lbnode = (ServerNode) servers.get(idx);

		    if("load".equals(algorithm)) {
			if((currentNode + 1) % n == 0) {
			    lingering = false;
			}

			if(idx == 0 && !lingering) {
			    lingering = true;
			}
			else {
			    currentNode++;
			}
		    }
		    else {
			currentNode++;
		    }

		    if(lbnode.getStatus().equals("up")) {
			return lbnode.getName();
		    }
		}

		return null;
	    }

	    void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;

		if(this.algorithm.equals("load")) {
		    // Each call with load starts another polling thread. run loops while the algorithm is
		    // load, so a later change stops these threads after their current sleep.
		    new GroupedThread(this).start();
		}

		reset();
	    }

	    synchronized void reset() {
		this.currentNode = 0;
	    }

	    void addServer(String name) {
		servers.add(new ServerNode(name, "up"));
	    }

	    /**
	     * Nodes are only marked down, never taken out, so indexes stay fixed. The status checker
	     * can mark the node up again when it answers a ping.
	     */
	    void removeServer(String name) {
		ServerNode lbnode = null;

		for(int i = 0, n = servers.size(); i < n; i++) {
		    lbnode = (ServerNode) servers.get(i);

		    if(lbnode.getName().equals(name)) {
			lbnode.setStatus("down");
			break;
		    }
		}
	    }

	    int getServerCount() {
		return servers.size();
	    }

	    public void run() {
		while(algorithm.equals("load")) {
		int n = servers.size();
		ServerNode node;
		URL testUrl;
		HttpURLConnection conn;
		InputStream in;
		BufferedReader br;
		float loadTime;

		conn = null;
		in = null;
		br = null;

		// A node that fails to answer keeps its previous load time and status. A reply whose first
		// line parses as a number sets both.
		for(int i = 0; i < n; i++) {
		try {
		    node = (ServerNode) servers.get(i);
		    testUrl = new URL("http://" + node.getName() + testQuery);
		    conn = (HttpURLConnection) testUrl.openConnection();
		    conn.connect();
		    in = conn.getInputStream();
		    br = new BufferedReader(new InputStreamReader(in));
		    loadTime = Float.parseFloat(br.readLine());
		    node.setLoadTime(loadTime);
		    node.setStatus("up");
		}
		catch(Exception ex) {
		    SreeLog.print(ex, SreeLog.TRACE);
		}
		finally {
		    try {
			if(br != null) {
			    br.close();
			}
			else if(in != null) {
			    in.close();
			}
		    }
		    catch(Exception ex) {
		    }

		    if(conn != null) {
			conn.disconnect();
		    }

		    conn = null;
		    in = null;
		    br = null;
		}
		}

		// Sorting and resetting the rotation together under the lock keeps getNextNode from
		// stepping through a list that is being reordered.
		synchronized(this) {
		    sortList();
		    currentNode = 0;
		}

		try {
		    Thread.sleep(1000 * 10);
		}
		catch(Exception ex) {
		}
	    }
	}

	void sortList() {
	    Collections.sort(servers, new Comparator() {
		public int compare(Object o1, Object o2) {
		    ServerNode n1 = (ServerNode) o1;
		    ServerNode n2 = (ServerNode) o2;
		    // The list is ordered by ascending load time, and equal times compare as equal.
		    float ld = n1.getLoadTime() - n2.getLoadTime();

		    if(ld > 0.0F) {
			return 1;
		    }
		    else if(ld < 0.0F) {
			return -1;
		    }
		    else {
			return 0;
		    }
		}
	    });
	}

	class ServerStatusChecker extends GroupedThread {
	    public void run() {
		while(true) {
		int n = servers.size();
		int retry;
		URL testUrl = null;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		ServerNode node = null;
		String status = null;

		for(int i = 0; i < n; i++) {
		// A node answering on any try ends its retries, whether or not the reply is ok. Failed
		// tries are spaced 100 ms apart, and only the tenth failure marks the node down, logging
		// the change once.
		for(retry = 0; retry < 10; retry++) {
		    try {
			node = (ServerNode) servers.get(i);
			status = node.getStatus();
			testUrl =
			    new URL("http://" + node.getName() + statusQuery);
			conn = (HttpURLConnection) testUrl.openConnection();
			conn.connect();
			br = new BufferedReader(
			    new InputStreamReader(conn.getInputStream()));

			// Only a first line of ok marks the node up, and a node that was down is logged as up
			// again.
			if(br.readLine().equalsIgnoreCase("ok")) {
			    if(status.equals("down")) {
				SreeLog.print("Node up: " + node.getName(), SreeLog.INFO);
			    }

			    node.setStatus("up");
			}

			break;
		    }
		    catch(Exception ex) {
			if(retry >= 9 && !status.equals("down")) {
			    SreeLog.print("Node down: " + node.getName() + " " + ex, SreeLog.INFO);
			    node.setStatus("down");
			}

			try {
			    Thread.sleep(100);
			}
			catch(Exception ex2) {
			}
		    }
		    finally {
			try {
			    if(br != null) {
				br.close();
			    }
			}
			catch(Exception ex3) {
			}

			if(conn != null) {
			    conn.disconnect();
			}

			conn = null;
			br = null;
		    }
		}
		}

		try {
		    Thread.sleep(1000 * 60);
		}
		catch(Exception ex) {
		}
	    }
	    }
	}

	/**
	 * currentNode only grows between resets; getNextNode reduces it modulo the list size to pick
	 * an index.
	 */
	private int currentNode = 0;
	private boolean lingering = false;
	private String algorithm = "roundRobin";
	private String statusQuery, testQuery;
	private Vector servers = new Vector();
	private ServerStatusChecker serverDoctor;
    }
