/*
 * An empty type: it declares no fields or methods of its own.
 */
package com.lannoren.appmakerstorenative.data.entity.rpc;

public class JsonRpcResponse {
}
