#!/bin/sh
# Starts the app under Robolectric against the backend replacement: stubs/backend.py on port 8787
# (the default of net/ApiConfig.BASE_URL), then MainActivity through the AppHost class, which prints
# the texts on the screen and saves target/screenshot.png. Optional argument: a role to start in
# (PARENT, FAMILY or CAREGIVER); without it the role chooser shows.
cd "$(dirname "$0")"
python3 stubs/backend.py --port 8787 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
MAVEN_OPTS="${MAVEN_OPTS:--Xmx4g}" mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtest.redirect=false -Dnarea.role="${1:-}"
