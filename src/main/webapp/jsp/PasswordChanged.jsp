<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Password changed</title></head>
<body>
<h1>Password changed</h1>
<p>Your password has been changed. You can now log in with the new password.</p>
</body>
</html>
