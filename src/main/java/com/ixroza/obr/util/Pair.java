/*
 * An immutable holder of two values whose equality and hash come from both values, compared
 * null-tolerantly through Objects, so equal pairs find the same hash-map entry.
 */
package com.ixroza.obr.util;

import java.util.Objects;

/**
 * An immutable pair of values, usable as a map key.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
