@echo off
rem Installs the sheet query add-in for Excel: the manifest in this folder goes to a
rem folder that Excel trusts as an add-in catalog.
setlocal
set CATALOG=%LOCALAPPDATA%\SheetQueryAddin
if not exist "%CATALOG%" mkdir "%CATALOG%"
copy /Y "%~dp0manifest_*.xml" "%CATALOG%" >nul
set KEY=HKCU\Software\Microsoft\Office\16.0\WEF\TrustedCatalogs\{8F7D9C3A-5B2E-4C1D-9A6F-3E2B1D0C4A5F}
reg add "%KEY%" /v Id /t REG_SZ /d "{8F7D9C3A-5B2E-4C1D-9A6F-3E2B1D0C4A5F}" /f >nul
reg add "%KEY%" /v Url /t REG_SZ /d "%CATALOG%" /f >nul
reg add "%KEY%" /v Flags /t REG_DWORD /d 1 /f >nul
echo The add-in is installed. Restart Excel and open Insert ^> My Add-ins ^> Shared Folder.
endlocal
