#!/usr/bin/env bash
# Runs a command inside a network namespace that holds only loopback, so that nothing it starts
# can reach any address but this machine's. Dependencies must have been fetched before.
exec unshare -n sh -c 'ip link set lo up && exec "$@"' sh "$@"
