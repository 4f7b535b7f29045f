// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hadoop.rpc.query.impl.pb.client;

import com.welderio.hadoop.rpc.query.QueryBlockRequest;
import com.welderio.hadoop.rpc.query.QueryBlockResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.hadoop.conf.Configuration;

/**
 * Sends a query to the query service at an address and returns its answer. Each call opens a
 * socket, writes the request as a serialized Java object and reads the serialized
 * QueryBlockResponse back.
 */
public class QueryDeliverPBClientImpl {
	private InetSocketAddress address;

	/**
	 * The protocol version and the configuration are those of the real client's RPC proxy; this
	 * stand-in has one protocol and needs neither.
	 */
	public QueryDeliverPBClientImpl(long clientVersion, InetSocketAddress address, Configuration conf) {
		this.address = address;
	}

	public QueryBlockResponse deliverQuery(QueryBlockRequest request) throws IOException, ClassNotFoundException {
		Socket socket = new Socket(address.getAddress(), address.getPort());
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(request);
			out.flush();
			return (QueryBlockResponse) new ObjectInputStream(socket.getInputStream()).readObject();
		} finally {
			socket.close();
		}
	}

	/** Each call closes its own socket, so nothing stays open. */
	public void close() {
	}
}
