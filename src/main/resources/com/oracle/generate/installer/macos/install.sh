#!/bin/sh
# Installs the sheet query add-in for Excel: the manifest in this folder goes to the folder
# Excel reads side-loaded add-ins from.
DIR="$(cd "$(dirname "$0")" && pwd)"
TARGET="$HOME/Library/Containers/com.microsoft.Excel/Data/Documents/wef"
mkdir -p "$TARGET"
cp "$DIR"/manifest_*.xml "$TARGET"/
echo "The add-in is installed. Restart Excel and open Insert > My Add-ins."
