#!/bin/bash
# Compiles the resources alone (after one `mvn initialize` has copied the AARs): aapt's errors, nothing else.
cd "$(dirname "$0")/.." && mkdir -p target-check && ln -sfn ../target/aars target-check/aars && bash build/aars.sh target-check >/dev/null
